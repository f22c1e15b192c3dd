/*
 * A raw ThreadLocal that gives each thread its own DateFormatter, created on first get().
 */
package co.garlador.garlador;

final class PerThreadValue extends ThreadLocal {
    protected DateFormatter createValue() {
        return new DateFormatter();
    }

    @Override
    protected Object initialValue() {
        return this.createValue();
    }
}
