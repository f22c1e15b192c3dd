package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the retry files with the given extension (with its dot).
 */
class MediaFileFilter implements FileFilter {
    final SharingManager manager;
    final String extension;

    MediaFileFilter(SharingManager manager, String extension) {
        this.manager = manager;
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        // This is a plain suffix match, so the dot matters: ".png" accepts "3.png". Directories
        // are never accepted.
        return file.isFile() && file.getName().endsWith(extension);
    }
}
