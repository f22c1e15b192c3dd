package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Gives share targets read access to the SDK's files (the app's files folder) through content:// URIs of the form
 * content://&lt;authority&gt;/files/&lt;path in the files folder&gt;. Declared in the manifest with the authority
 * &lt;package&gt;.garlador_file_provider.
 */
public class GarladorFileProvider extends ContentProvider {
    private static final String ROOT = "files";

    /**
     * @throws NullPointerException when no provider is declared with this authority
     * @throws IllegalArgumentException when the file is outside the files folder
     */
    @NonNull
    static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        // Resolving the provider first fails before any path work when the authority is
        // undeclared; the URI then carries the declared authority.
        String declared = context.getPackageManager().resolveContentProvider(authority, 0).authority;
        String root = canonical(context.getFilesDir());
        String path = canonical(file);
        // The trailing slash keeps a sibling such as files2/x from passing as inside files, and it
        // also rejects the folder itself.
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("Not in the files folder: " + path);
        }
        return new Uri.Builder().scheme("content").authority(declared).path(ROOT + path.substring(root.length())).build();
    }

    /**
     * Canonical paths resolve .. segments and symbolic links, so containment compares real
     * locations; a failure to resolve becomes IllegalArgumentException.
     */
    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve " + file, e);
        }
    }

    @NonNull
    private File fileFor(@NonNull Uri uri) throws FileNotFoundException {
        File root = getContext().getFilesDir();
        String path = uri.getPath();
        if (path == null || !path.startsWith("/" + ROOT + "/")) {
            throw new FileNotFoundException("Unknown uri " + uri);
        }
        // Strips the leading /files/ (ROOT's length plus two slashes): /files/media/a.gif gives
        // media/a.gif under the files folder.
        File file = new File(root, path.substring(ROOT.length() + 2));
        // The check runs after resolving, so a path whose .. segments climb out of the folder is
        // refused.
        if (!canonical(file).startsWith(canonical(root) + "/")) {
            throw new FileNotFoundException("Not in the files folder: " + uri);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name == null ? null : UrlUtils.parseExtension(name);
        String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A file with no extension, or with one MimeTypeMap does not know, is served as
        // application/octet-stream.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // An unknown URI, or one outside the folder, gives a null cursor rather than an
            // exception.
            return null;
        }
        if (projection == null) {
            // Without a projection, the display name and the size in bytes are returned; any other
            // requested column stays null in the row.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused with SecurityException.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read only: " + uri);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
