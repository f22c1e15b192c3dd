package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts recording directories: directories holding a recording state file.
 */
class RecordingDirFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        // A directory without a state file, such as one holding only frames, is rejected.
        return file.isDirectory() && UrlUtils.recordingStateFile(file).isFile();
    }
}
