/*
 * Serves files from primary shared storage to other apps, read-only, and takes each file's path
 * from the URI's last segment. Every entry point calls resolve first. resolve canonicalizes that
 * path and rejects any result outside the canonical storage root. getType then maps the file
 * extension to a MIME type, query reports the name and size, and openFile returns a read-only
 * descriptor; all write operations throw.
 */
package vip.thatiam.rfs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/** Read-only provider for files inside primary shared storage. */
public final class SharedFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        File file = resolve(uri);
        int separator = file.getName().lastIndexOf('.');
        // A dot must exist and must not be the last character. "a.tar.gz" gives "gz", while
        // "notes." and "README" fall through to the octet-stream default.
        if (separator >= 0 && separator + 1 < file.getName().length()) {
            String extension = file.getName().substring(separator + 1).toLowerCase(Locale.ROOT);
            String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mapped != null) return mapped;
        }
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        // Requested columns other than the two OpenableColumns are filled with null, so the row
        // width always matches the projection.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode except exactly "r", including "rw" and "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("RFS shares files read-only.");
        File file;
        try { file = resolve(uri); }
        catch (IllegalArgumentException | SecurityException e) { throw new FileNotFoundException(e.getMessage()); }
        // Needed because resolve also accepts the root itself and paths that do not exist.
        if (!file.isFile()) throw new FileNotFoundException("Not a file: " + file.getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Maps the URI's last segment to a canonical file that must lie inside primary shared storage. */
    private File resolve(Uri uri) {
        // The last segment arrives decoded, so an encoded absolute path is read here whole.
        String encoded = uri.getLastPathSegment();
        if (encoded == null) throw new IllegalArgumentException("No file path was supplied.");
        try {
            StorageManager storage = getContext() == null
                ? null : getContext().getSystemService(StorageManager.class);
            File primary = storage == null ? null : storage.getPrimaryStorageVolume().getDirectory();
            if (primary == null) {
                throw new IllegalStateException("Android did not report a primary shared-storage directory.");
            }
            File root = primary.getCanonicalFile();
            // Canonicalizing first means ".." steps and links are resolved before the prefix check
            // compares paths.
            File candidate = new File(encoded).getCanonicalFile();
            String rootPath = root.getPath();
            String candidatePath = candidate.getPath();
            // Requiring the root plus a separator keeps a sibling such as "/root2" from passing as
            // inside "/root".
            if (!candidatePath.equals(rootPath) && !candidatePath.startsWith(rootPath + File.separator)) {
                throw new SecurityException("The requested file is outside shared storage.");
            }
            return candidate;
        } catch (IOException | IllegalStateException error) {
            // Lookup and canonicalization failures surface as IllegalArgumentException; the
            // SecurityException thrown above passes through unchanged.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only provider"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only provider"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only provider"); }
}
