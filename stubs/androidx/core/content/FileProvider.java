/*
 * Stand-in for androidx FileProvider (published only as an AAR): it shares the files under the
 * app's maps folder (external files "ubtmaps") as content://<authority>/maps/<path> and serves
 * them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

    private static File mapsDir(Context context) {
        return new File(context.getExternalFilesDir(null), "ubtmaps");
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = mapsDir(context).getAbsolutePath();
        String path = file.getAbsolutePath();
        if (!path.startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/maps" + path.substring(root.length())).build();
    }

    /**
     * Opens every file read-only whatever mode is asked, unlike androidx FileProvider, which opens
     * it with the requested mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/maps/") || path.contains("..")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(mapsDir(getContext()), path.substring("/maps/".length()));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, unlike androidx FileProvider, which deletes the file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
