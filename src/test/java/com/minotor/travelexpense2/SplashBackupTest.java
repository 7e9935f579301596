/*
 * Checks the splash screen's backup and restore buttons against the live database file and a
 * backup file on external storage. openSplash reaches the splash fragment through the drawer
 * header icon. restore taps the fragment's restore button and confirms the dialog. The first test
 * backs up two travels, adds a third and restores, expecting the third to be gone. The second test
 * expects restore to report that there is no backup and to leave the data as it was.
 */
package com.minotor.travelexpense2;

import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SplashBackupTest extends AppTest {

    /**
     * Shared by both tests: the first reads it after the backup, and the second depends on it not
     * existing.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "com.minotor.travelexpense2/travelExpense2DBBackup.db");

    /** Opens the splash screen from the drawer header icon. */
    private Fragment openSplash(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.nav_header_icon).performClick();
        idle();
        // After the click and idle, this is whatever fragment now sits in container; the caller
        // checks that it is a SplashFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void restore(Fragment splash) {
        splash.getView().findViewById(R.id.restore_button).performClick();
        confirm();
    }

    @Test
    public void backupIsWrittenAndRestoredFromTheSplashScreen() throws Exception {
        travel("Japan");
        travel("Italy");
        MainActivity activity = startApp();
        Fragment splash = openSplash(activity);
        assertTrue(splash instanceof SplashFragment);
        assertEquals(activity.getString(R.string.app_name), title(activity));

        splash.getView().findViewById(R.id.backup_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.backup_success), snackbar(activity));
        // Comparing the two files byte for byte against the database file DB4TravelExpense shows
        // the backup is an exact copy.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("DB4TravelExpense").toPath()), Files.readAllBytes(backup.toPath()));

        // Peru is added after the backup, so the list after the restore must hold only Italy and
        // Japan.
        travel("Peru");
        restore(splash);
        assertEquals(activity.getString(R.string.restore_success), snackbar(activity));
        assertEquals(Arrays.asList("Italy", "Japan"), query("SELECT topic FROM traveltable ORDER BY topic"));
    }

    @Test
    public void restoreWithNoBackupSaysSo() {
        // The app's folder on the storage is there, with no backup in it.
        backup.getParentFile().mkdirs();
        travel("Japan");
        MainActivity activity = startApp();

        restore(openSplash(activity));
        assertEquals(activity.getString(R.string.no_backup_db), snackbar(activity));
        // The failed restore leaves the one existing travel in place.
        assertEquals(Collections.singletonList("Japan"), query("SELECT topic FROM traveltable"));
    }
}
