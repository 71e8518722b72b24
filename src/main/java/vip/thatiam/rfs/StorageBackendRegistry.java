/*
 * Records and lists the storage roots that the app reaches through document-tree URIs the user
 * granted. retainDocumentTree turns a granted tree URI into a persisted permission with the
 * content resolver. persistedDocumentTrees later rebuilds Root entries from those persisted
 * permissions and labels each one from the tree's root document name. Only grants with read access
 * are taken or listed.
 */
package vip.thatiam.rfs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.List;

/** Storage roots backed by persisted document-tree permissions. */
public final class StorageBackendRegistry {
    public enum Kind { PRIMARY_SHARED_STORAGE, DOCUMENT_TREE }

    public record Root(Kind kind, String label, Uri uri, boolean readable, boolean writable) {}

    private final Context context;

    /**
     * Holding the application context keeps the registry from holding a short-lived context.
     */
    public StorageBackendRegistry(Context context) { this.context = context.getApplicationContext(); }

    /** Persists the requested read/write permissions for a document tree; read access is required. */
    public void retainDocumentTree(Uri uri, int requestedFlags) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("A content document-tree URI is required.");
        }
        // Masks off every flag except read and write; for read plus other grant flags, only read
        // is persisted.
        int allowed = requestedFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((allowed & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            throw new SecurityException("The selected document tree did not grant read access.");
        }
        // Makes the grant outlive the current process; the resolver rejects a URI that was not
        // granted with these flags.
        context.getContentResolver().takePersistableUriPermission(uri, allowed);
    }

    /** Returns the readable persisted document-tree roots. */
    public List<Root> persistedDocumentTrees() {
        ContentResolver resolver = context.getContentResolver();
        List<Root> roots = new ArrayList<>();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (!permission.isReadPermission()) continue;
            // readable is always true because grants without read were skipped above.
            roots.add(new Root(Kind.DOCUMENT_TREE, label(resolver, permission.getUri()),
                permission.getUri(), true, permission.isWritePermission()));
        }
        return List.copyOf(roots);
    }

    /**
     * Falls back to the URI authority, or to fixed text when the authority is null. This happens
     * when the query returns no row or a blank name, or throws any RuntimeException, for example
     * on a non-tree URI.
     */
    private static String label(ContentResolver resolver, Uri treeUri) {
        try {
            Uri root = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            try (Cursor cursor = resolver.query(root, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (name != null && !name.isBlank()) return name;
                }
            }
        } catch (RuntimeException ignored) {}
        return treeUri.getAuthority() == null ? "Document tree" : treeUri.getAuthority();
    }
}
