package co.garlador.garlador;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out queue of at most capacity items: adding to a full buffer drops the oldest.
 * Not synchronized; callers lock it.
 */
final class BoundedBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> items;

    BoundedBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<T>(capacity);
    }

    void add(T item) {
        // Even a capacity of 0 keeps one item: the poll finds nothing to drop, and then the add
        // puts one item in.
        if (items.size() >= capacity) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    T poll() {
        return items.pollFirst();
    }

    List<T> toList() {
        // Returns a copy, oldest item first; later adds do not change it.
        return new ArrayList<T>(items);
    }

    int size() {
        return items.size();
    }

    boolean isEmpty() {
        return items.isEmpty();
    }
}
