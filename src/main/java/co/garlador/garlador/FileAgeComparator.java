package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification, the newest first when newestFirst is set, else the oldest first.
 */
class FileAgeComparator implements Comparator<File> {
    private final boolean newestFirst;

    FileAgeComparator(boolean newestFirst) {
        this.newestFirst = newestFirst;
    }

    @Override
    public int compare(File a, File b) {
        // Long.compare avoids the overflow that subtracting two timestamps can cause. A missing
        // file has a time of 0.
        int oldestFirst = Long.compare(a.lastModified(), b.lastModified());
        return newestFirst ? -oldestFirst : oldestFirst;
    }
}
