/*
 * Stand-in for Android's external-storage documents provider (the host's part, not the app's):
 * Robolectric has none. Serves a real folder on disk under com.android.externalstorage.documents,
 * with path-shaped ids as on a device: "primary:Documents/notes.txt" is <root>/Documents/notes.txt.
 * Only what SafWorkspace reaches is here: child queries, create, rename, delete, isChild and
 * openFile. It is a plain ContentProvider because, under Robolectric, ContentResolver.query reaches
 * the five-argument query, which DocumentsProvider makes throw.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.Robolectric;

public final class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private File root;

    /** Registers the provider for this test over root, the "primary:" volume. */
    public static void register(File root) {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).root = root;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String parent = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] names = file(parent).list();
        if (names == null) return cursor;
        Arrays.sort(names);
        for (String name : names) {
            String id = child(parent, name);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, name);
            row.add(Document.COLUMN_MIME_TYPE, mime(file(id)));
        }
        return cursor;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        try {
            switch (method) {
                case "android:createDocument": {
                    String created = child(id, name);
                    File file = file(created);
                    boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? file.mkdir() : file.createNewFile();
                    // An existing name throws here, whereas Android's external-storage provider
                    // picks a unique name such as adding a number.
                    if (!made) throw new IllegalStateException("Already exists: " + created);
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, created));
                    return out;
                }
                case "android:renameDocument": {
                    int slash = id.lastIndexOf('/');
                    String renamed = child(slash < 0 ? id.substring(0, id.indexOf(':') + 1) : id.substring(0, slash), name);
                    if (file(renamed).exists() || !file(id).renameTo(file(renamed))) throw new IllegalStateException("Cannot rename " + id);
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, renamed));
                    return out;
                }
                case "android:deleteDocument":
                    if (!file(id).delete()) throw new IllegalStateException("Cannot delete " + id);
                    return out;
                case "android:isChildDocument": {
                    Uri target = extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI, Uri.class);
                    String inside = file(DocumentsContract.getDocumentId(target)).getCanonicalPath();
                    out.putBoolean(DocumentsContract.EXTRA_RESULT, inside.startsWith(file(id).getCanonicalPath() + File.separator));
                    return out;
                }
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(String id) {
        return new File(root, id.substring(id.indexOf(':') + 1));
    }

    // The volume's own id ends with its colon, so its children take no slash.
    private static String child(String parent, String name) {
        return parent.endsWith(":") ? parent + name : parent + '/' + name;
    }

    // A folder, else the type for the file's extension, as SafWorkspace.writeNew chooses it.
    private static String mime(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = name.contains(".") ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) : null;
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * This always gives null, whereas DocumentsProvider answers with the document's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
    /**
     * These return null or zero, whereas DocumentsProvider throws UnsupportedOperationException
     * for insert, delete and update.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
