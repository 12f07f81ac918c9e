/*
 * Wraps a Storage Access Framework tree URI. It checks write access through DocumentFile, tells
 * whether the tree is the root of a non-primary volume and persists read and write grants so the
 * URI keeps working across restarts.
 */
package app.realtime;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

public class TreeUriHelper {

    private final Uri uri;

    public TreeUriHelper(@NonNull Uri uri) {
        this.uri = uri;
    }

    public boolean canWriteTree(Context context) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
        return documentFile.canWrite();
    }

    public boolean isVolumeRoot(@NonNull ContentResolver resolver) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
        Cursor cursor = resolver.query(docUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                null, null, null);
        boolean root = false;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String docId = cursor.getString(0);
                    // A volume root id ends in ":" and has no "/", e.g. "1234-ABCD:" counts while
                    // "1234-ABCD:Download" does not; "primary:" is excluded.
                    if (docId.endsWith(":") && !docId.contains("/")) {
                        if (!docId.equals("primary:")) {
                            root = true;
                        }
                    }
                }
            } finally {
                // Close errors are printed and swallowed, so the computed result is still
                // returned.
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return root;
    }

    public void takePersistablePermission(@NonNull ContentResolver resolver) {
        // Throws SecurityException when the original grant offered no persistable permission for
        // these flags.
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
