/*
 * Drives the backup, restore and icon-colour features of the main activity through its options
 * menu under Robolectric, then checks the files written to external storage, the database rows,
 * the snackbar text and the views that result. Backups are made through saveBackup, which opens
 * the save dialog, types a name and presses its positive button. Restores go either through a row
 * of the file-picker fragment or straight through onDBFileSelected. Each test starts its own app
 * and writes its own data.
 */
package com.minotor.travelexpense2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BlendModeColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 28 and 29: backing the database up to a named file and restoring a chosen backup, and the
 * icon colour picked from the options menu.
 */
public class BackupTest extends AppTest {

    /**
     * The folder where the tests expect backups to land. A name typed in the save dialog is
     * expected here with ".db" appended, so "tokyo" becomes tokyo.db.
     */
    private static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), "com.minotor.travelexpense2/db");
    }

    @Test
    public void backupsAreListedAndTheChosenOneRestoresItsData() {
        MainActivity activity = startApp();
        long tokyo = travel("Tokyo");
        // The second argument is the account. This gives 100 on account 1 (USD, rate 1.0) and 319
        // on account 2 (TWD, rate 31.9). These are the rows the restore must bring back.
        transaction(tokyo, 1, 1, "2024/05/01", 100, "spent");
        transaction(tokyo, 2, 1, "2024/05/01", 319, "spent");

        saveBackup(activity, "tokyo");
        assertTrue(new File(backupDir(), "tokyo.db").exists());
        assertEquals(activity.getString(R.string.db_save_success), snackbar(activity));

        // Paris and its row exist only in the second backup, so restoring tokyo.db must drop them,
        // as the single-topic check below expects.
        transaction(travel("Paris"), 1, 1, "2024/05/01", 50, "spent");
        saveBackup(activity, "later");
        // Emptying the live transactions table after both saves means any amounts found later can
        // only have come from the restored file.
        TransactionsDBAdapter transactions = new TransactionsDBAdapter(app);
        transactions.open();
        transactions.deleteAllTransactions();
        transactions.close();
        // The save messages time out first: a snackbar queued behind another is held only weakly
        // and may be collected before its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download_db));
        confirm();
        DBFilesRecyclerViewDialogFragment picker = (DBFilesRecyclerViewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DBFILEPICKER");
        List<String> names = new ArrayList<>();
        View chosen = null;
        // Records each row's file name and keeps the row whose text is tokyo.db. The names are
        // sorted before they are compared, so the order in which the picker lists them does not
        // matter.
        for (View row : rows(picker.recyclerView)) {
            names.add(((TextView) row).getText().toString());
            chosen = names.get(names.size() - 1).equals("tokyo.db") ? row : chosen;
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("later.db", "tokyo.db"), names);
        chosen.performClick();
        idle();

        assertEquals(Arrays.asList("Tokyo"), query("SELECT topic FROM traveltable"));
        // Amounts come back as stored, each in its own account's currency, not converted.
        assertEquals(Arrays.asList("100", "319"), query("SELECT amount FROM transactionstable ORDER BY _id"));
        assertEquals(activity.getString(R.string.db_download_success), snackbar(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TravelTransactionsViewPagerFragment);
        assertEquals(activity.getString(R.string.transactions_list), title(activity));
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(1).isChecked());
        // The total converts to dollars: 100 USD plus 319 TWD / 31.9 = 10 gives $ 110.00.
        assertEquals("$ 110.00", ((TextView) activity.findViewById(R.id.summaryRow)).getText().toString());
        // Choosing a file must also dismiss the picker.
        assertFalse(picker.isAdded());
    }

    @Test
    public void theActivityReadsTheRestoredDataNotWhatItReadBefore() {
        MainActivity activity = startApp();
        // This backup is taken before any travel exists, so none.db holds no travel; tokyo.db,
        // taken next, holds Tokyo.
        saveBackup(activity, "none");
        travel("Tokyo");
        saveBackup(activity, "tokyo");
        // The older backup restored and edited, then the newer one restored.
        activity.onDBFileSelected("none.db");
        idle();
        // The edit goes to whatever database the activity now uses, after the older backup has
        // been restored.
        transaction(1, 1, 1, "2024/05/01", 5, "spent");
        drawer(activity, R.id.travel_transactions);
        // With no travel in the restored data, the transactions item falls back to the travel
        // list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TravelRecyclerViewFragment);

        activity.onDBFileSelected("tokyo.db");
        idle();
        drawer(activity, R.id.travel_transactions);
        // The newer backup holds Tokyo, so the same item must now open the transactions pager; if
        // the activity still used what it read earlier, the travel list would appear again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TravelTransactionsViewPagerFragment);
    }

    @Test
    public void aNameUnderThreeCharactersWritesNoBackup() {
        MainActivity activity = startApp();

        // A two-character name is below the length the save accepts, so neither a file nor a
        // snackbar may appear.
        saveBackup(activity, "ab");

        assertFalse(new File(backupDir(), "ab.db").exists());
        assertNull(snackbar(activity));
    }

    @Test
    public void pickedIconColourIsStoredAndTintsTheVisibleCategoryIcons() {
        MainActivity activity = startApp();
        drawer(activity, R.id.category_list);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Before any colour is picked, category icons carry the grey tint 0xFF777777.
        assertEquals(0xFF777777, tint(rows(list).get(0)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_icon_color));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The colour wheel is the first child of the dialog's content frame, and taps are
        // dispatched to it in its own coordinates.
        View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A tap on the ring at angle 0 picks red; a tap on the centre disc confirms it.
        tap(wheel, 536, 300);
        tap(wheel, 300, 300);
        idle();

        assertFalse(picker.isShowing());
        // The colour is stored as an ARGB int. The default of 0 in getInt makes a missing key fail
        // the check instead of passing by chance.
        assertEquals(0xFFFF0000, app.getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE).getInt("ICONCOLOR", 0));
        // Looked up again, not reused from above, so the loop checks whichever list is shown after
        // the dialog closes.
        list = activity.findViewById(R.id.recycler_view);
        for (View row : rows(list)) {
            assertEquals(0xFFFF0000, tint(row));
        }
    }

    private static void saveBackup(MainActivity activity, String name) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_db_to_sd));
        // The latest alert dialog is the save dialog that the menu item just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sd_file_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The tint the app set on a category row's icon. */
    private static int tint(View row) {
        ImageView icon = row.findViewById(R.id.header_image);
        // The tint is read from the drawable's private mBlendModeColorFilter field by reflection.
        // If the app set no tint, this is null and getColor throws.
        BlendModeColorFilter filter = ReflectionHelpers.getField(icon.getDrawable(), "mBlendModeColorFilter");
        return filter.getColor();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make a tap; both events carry
        // the same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
