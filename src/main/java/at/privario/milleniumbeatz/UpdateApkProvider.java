/*
 * Serves one downloaded update APK to other apps through a read-only content URI. updateFile and
 * updateUri give the file path and the matching URI. Every read entry point checks the URI's last
 * segment first: openFile returns a read-only descriptor, query reports name and size, and every
 * write operation throws.
 */
package at.privario.milleniumbeatz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String APK_FILE_NAME = "Millenium-Beatz-update.apk";

    /**
     * Prefers the app-specific external downloads directory and falls back to internal files when
     * external storage is unavailable.
     */
    static File updateFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = context.getFilesDir();
        return new File(directory, APK_FILE_NAME);
    }

    /**
     * The authority is the package name plus ".updates", which must match the authority this
     * provider is registered under.
     */
    static Uri updateUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".updates/update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        ensureAllowed(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ensureAllowed(uri);
        // Only plain "r" is accepted; "w", "rw" and every other mode fail.
        if (!"r".equals(mode))
            throw new FileNotFoundException("Nur Lesezugriff erlaubt.");
        File file = updateFile(providerContext());
        if (!file.isFile())
            throw new FileNotFoundException("Update-Datei nicht gefunden.");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ensureAllowed(uri);
        File file = updateFile(providerContext());
        // A null projection returns display name and size. Unknown columns get null, and a missing
        // file reports size 0 because File.length returns 0.
        if (projection == null)
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(APK_FILE_NAME);
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    // Only the single update APK may be served by this provider.
    private void ensureAllowed(Uri uri) {
        // A null URI or any other last segment, such as other.apk, is rejected with a
        // SecurityException.
        if (uri == null || !"update.apk".equals(uri.getLastPathSegment()))
            throw new SecurityException("Ungültige Update-Adresse.");
    }

    private Context providerContext() {
        // getContext is null until the provider is attached.
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Provider ist nicht verbunden.");
        return context;
    }
}
