package at.privario.milleniumbeatz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = UpdateApkProvider.updateUri(RuntimeEnvironment.getApplication());

    private long size() {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(UpdateApkProvider.APK_FILE_NAME, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void servesOnlyTheUpdateReadOnly() throws Exception {
        assertEquals(0L, size());
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
        Files.write(UpdateApkProvider.updateFile(RuntimeEnvironment.getApplication()).toPath(), new byte[]{1, 2, 3});
        assertEquals(3L, size());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        Uri other = Uri.parse("content://at.privario.milleniumbeatz.updates/other.apk");
        assertThrows(SecurityException.class, () -> resolver.openInputStream(other));
        assertThrows(SecurityException.class, () -> resolver.query(other, null, null, null, null));
    }
}
