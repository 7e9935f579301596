package com.minotor.travelexpense2;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app is started as the program starts, MainActivity on its own
 * resources, with the storage permission granted as a user grants it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Material's snackbar queue is a static that outlives a test: a snackbar left on show by
        // an earlier test would hold back this test's snackbars, so each test starts with it empty.
        Object snackbars = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "getInstance");
        ReflectionHelpers.setField(snackbars, "currentSnackbar", null);
        ReflectionHelpers.setField(snackbars, "nextSnackbar", null);
        // A device makes the manifest's providers at start, Picasso's among them; Robolectric
        // makes one only when it is first asked for.
        app.getContentResolver().acquireContentProviderClient("com.minotor.travelexpense2.com.squareup.picasso");
    }

    protected MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a drawer item as a tap on it does. */
    protected static void drawer(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    /** The text of the snackbar on show, or null. */
    protected static String snackbar(AppCompatActivity activity) {
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    protected static String title(AppCompatActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Lays a list out so its rows exist, and returns the row views. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text of every TextView under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs a query on the app's database and returns the first column of each row as text. */
    protected List<String> query(String sql, String... args) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("DB4TravelExpense").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    /** Runs a statement on the app's database, with its values as parameters. */
    protected void exec(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("DB4TravelExpense").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    /** Stores a travel without a photo and returns its id. */
    protected long travel(String topic) {
        return travel("", topic);
    }

    protected long travel(String imagePath, String topic) {
        TravelDBAdapter db = new TravelDBAdapter(app);
        db.open();
        long id = db.insertTravel(imagePath, topic);
        db.close();
        return id;
    }

    /** Writes a JPEG photo of that size and returns its path. */
    protected String jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg", app.getCacheDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    protected void transaction(long travel, long account, long category, String dated, double amount, String description) {
        TransactionsDBAdapter db = new TransactionsDBAdapter(app);
        db.open();
        db.insertTransaction(travel, account, category, dated, amount, description);
        db.close();
    }

    /** Makes a travel the ongoing one, as the app stores it. */
    protected void ongoing(long travel) {
        app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).edit().putLong("OngoingTravelId", travel).commit();
    }

    protected static AccountsRecyclerViewFragment accounts(MainActivity activity) {
        drawer(activity, R.id.account_list);
        return (AccountsRecyclerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a row of a list as a finger does; its gesture detector confirms the tap once the double-tap time is out. */
    protected static void tap(RecyclerView list, int position) {
        touch(list, position, 0, 500);
    }

    /** Holds a finger on a row of a list until its gesture detector takes it for a long press. */
    protected static void longPress(RecyclerView list, int position) {
        touch(list, position, 1000, 0);
    }

    /** Holds a finger on the empty space at the foot of a list, below its last row, as for a long press. */
    protected static void longPressBelowRows(RecyclerView list) {
        touch(list, RecyclerView.NO_POSITION, 1000, 0);
    }

    private static void touch(RecyclerView list, int position, long holdMillis, long afterMillis) {
        // Back to the window's own layout (rows() lays the list out wider), as the finger sees it.
        list.requestLayout();
        idle();
        View row = position == RecyclerView.NO_POSITION ? null : list.findViewHolderForAdapterPosition(position).itemView;
        float x = row == null ? list.getWidth() / 2f : (row.getLeft() + row.getRight()) / 2f;
        float y = row == null ? list.getHeight() - 1 : (row.getTop() + row.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
    }

    /** Presses the positive button of the alert dialog on show. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
