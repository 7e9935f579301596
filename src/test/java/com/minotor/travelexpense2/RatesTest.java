/*
 * Exercises the exchange-rate downloads against the local server that RatesStandIn starts, serving
 * a temp JSON file that a test can rewrite between requests. Server rates are expressed against
 * USD, and the app stores each rate over the base, so a code's stored rate is its server value
 * divided by the USD value. The account editor fetches one typed or picked code, and the accounts
 * list refresh updates every stored account. Latches queued on AsyncTask.SERIAL_EXECUTOR hold
 * downloads mid-flight, which lets tests reorder answers, reloads and screen changes
 * deterministically.
 */
package com.minotor.travelexpense2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rates jobs, run against the rates stand-in serving a file the test writes. */
public class RatesTest extends AppTest {

    /**
     * Concatenating currency and rate into one column and ordering by _id lets a test compare all
     * accounts, in insertion order, as one list such as "USD|1.0".
     */
    private static final String ACCOUNTS = "SELECT currency || '|' || exchangerate FROM accountstable ORDER BY _id";

    private File ratesFile;
    private Process server;

    @After
    public void stopServer() {
        // Null in tests that never call serve(), such as the empty-table refresh.
        if (server != null) {
            server.destroy();
        }
        if (ratesFile != null) {
            ratesFile.delete();
        }
    }

    @Test
    public void newAccountFromThePickerGetsSelectedOverBaseAndIsSaved() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"EUR\": 1.5, \"TWD\": 64.0}");
        AccountEditor editor = newAccount(activity);

        // The picker button ignores clicks within a second of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.findViewById(R.id.select_button).performClick();
        idle();
        CurrencyRecyclerViewDialogFragment picker = (CurrencyRecyclerViewDialogFragment)
                editor.getSupportFragmentManager().findFragmentByTag("CURRENCYPICKER");
        // Clicks the first picker row whose text includes EUR; the server's codes fill the list,
        // so EUR has a row.
        for (View row : rows(picker.recyclerView)) {
            if (texts(row).contains("EUR")) {
                row.performClick();
                break;
            }
        }
        awaitRefresh(editor.progressBar);
        assertEquals("EUR", editor.currencyField.getText().toString());
        // 1.5 EUR per 2.0 USD gives 1.5 / 2.0 = 0.75, shown with four decimals.
        assertEquals("0.7500", editor.exchangeRateField.getText().toString());

        editor.findViewById(R.id.fab_save).performClick();
        assertTrue(editor.isFinishing());
        // TWD keeps its seeded 31.9 because picking a currency fetches only that code's rate; EUR
        // is appended with the next _id.
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9", "EUR|0.75"), query(ACCOUNTS));
    }

    @Test
    public void refreshButtonFetchesTheTypedCodesRateAgainOnEachPressAndRefusesACodeTheAnswerLacks() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"JPY\": 300.0}");
        AccountEditor editor = newAccount(activity);

        // A two-letter code is refused before any download, so the progress bar never appears.
        editor.currencyField.setText("JP");
        editor.refreshButton.performClick();
        idle();
        assertEquals(editor.getString(R.string.null_currency_code), snackbar(editor));
        assertEquals(View.GONE, editor.progressBar.getVisibility());

        // Text that begins with a valid code is accepted: JPY gives 300 / 2 = 150.
        editor.currencyField.setText("JPY Yen");
        editor.refreshButton.performClick();
        awaitRefresh(editor.progressBar);
        assertEquals("150.0000", editor.exchangeRateField.getText().toString());

        // Rewriting the served file changes the next answer to 310 / 2 = 155, which shows each
        // press downloads again rather than reusing the earlier result.
        Files.write(ratesFile.toPath(), "{\"USD\": 2.0, \"JPY\": 310.0}".getBytes(StandardCharsets.UTF_8));
        editor.refreshButton.performClick();
        awaitRefresh(editor.progressBar);
        assertEquals("155.0000", editor.exchangeRateField.getText().toString());

        // An answer other than 200 says nothing came, instead of applying the earlier rates.
        SharedPreferences settings = app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE);
        String address = settings.getString("RatesAddress", "");
        settings.edit().putString("RatesAddress", address.replace("/api/", "/none/")).commit();
        editor.refreshButton.performClick();
        awaitRefresh(editor.progressBar);
        assertEquals(editor.getString(R.string.no_file_downloaded), snackbar(editor));
        // Restores the working address so the last step reaches the server.
        settings.edit().putString("RatesAddress", address).commit();

        // A code the answer lacks keeps the rate and disables Save.
        editor.currencyField.setText("XYZ");
        editor.refreshButton.performClick();
        awaitRefresh(editor.progressBar);
        assertEquals(editor.getString(R.string.currency_code_error), snackbar(editor));
        // The rate stays at the last good 155 rather than being cleared.
        assertEquals("155.0000", editor.exchangeRateField.getText().toString());
        assertFalse(editor.saveButton.isEnabled());
        // The disabled Save button is dimmed to alpha 100.
        assertEquals(100, editor.saveButton.getImageAlpha());
    }

    @Test
    public void fabRefreshSetsEveryRateOverTheBaseAndKeepsOnesTheServerLacks() throws Exception {
        MainActivity activity = startApp();
        // XXX is missing from the answer, so its 5.0 must survive the refresh.
        exec("INSERT INTO accountstable (currency, exchangerate) VALUES ('XXX', 5.0)");
        exec("INSERT INTO accountstable (currency, exchangerate) VALUES ('EUR', 0.8)");
        serve("{\"USD\": 2.0, \"TWD\": 62.0, \"EUR\": 1.8}");
        AccountsRecyclerViewFragment list = accounts(activity);
        list.refreshButton.performClick();
        awaitRefresh(list.progressBar);

        // TWD 62 / 2 = 31.0 and EUR 1.8 / 2 = 0.9; the list order follows _id.
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.0", "XXX|5.0", "EUR|0.9"), query(ACCOUNTS));
        // Row 1 is TWD, whose new rate is displayed with four decimals.
        assertTrue(texts(rows(list.recyclerView).get(1)).contains("31.0000"));
    }

    @Test
    public void fabRefreshWithNoAccountsShowsNoData() {
        MainActivity activity = startApp();
        // With an empty table the refresh stops at the no_data_db message, so no server is
        // started.
        exec("DELETE FROM accountstable");
        accounts(activity).refreshButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.no_data_db), snackbar(activity));
    }

    @Test
    public void fabRefreshAnsweredNotFoundLeavesTheRatesAndTheApp() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"TWD\": 62.0}");
        SharedPreferences settings = app.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE);
        // The /none/ path gets an answer other than 200, so nothing can be applied.
        settings.edit().putString("RatesAddress", settings.getString("RatesAddress", "").replace("/api/", "/none/")).commit();
        AccountsRecyclerViewFragment list = accounts(activity);
        list.refreshButton.performClick();
        awaitRefresh(list.progressBar);

        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));
        assertFalse(activity.isFinishing());
        // The accounts list is still the fragment in the container, so the failure did not
        // navigate away.
        assertSame(list, activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void fabRefreshAppliesItsRatesToTheAccountsItReadThoughTheListReloadsMeanwhile() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"TWD\": 62.0, \"EUR\": 1.8}");
        AccountsRecyclerViewFragment list = accounts(activity);
        list.refreshButton.performClick();
        // Returns once the download has run, while its result still waits on the main looper,
        // leaving room to change the table first.
        awaitDownloads();
        // An account is added and the list reloaded, as on return to the screen, before the answer is applied.
        exec("INSERT INTO accountstable (currency, exchangerate) VALUES ('EUR', 0.8)");
        list.reloadAccounts();
        idle();

        // EUR was inserted after the refresh read its accounts, so it keeps 0.8, while TWD gets 62
        // / 2 = 31.0.
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.0", "EUR|0.8"), query(ACCOUNTS));
        assertEquals(View.GONE, list.progressBar.getVisibility());
    }

    @Test
    public void aSecondFabRefreshTappedWhileTheFirstWaitsLeavesItsOwnAnswer() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"TWD\": 62.0}");
        AccountsRecyclerViewFragment list = accounts(activity);
        // first releases the first download and second releases the second; firstDone is counted
        // once the first download has run.
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1), firstDone = new CountDownLatch(1);
        // This hold is queued ahead of the first click, so the first download waits until first is
        // counted down.
        hold(new CountDownLatch(1), first);
        list.refreshButton.performClick();
        // Queued after the first download, this hold counts firstDone once that download has run,
        // then blocks the second download until second is counted down.
        hold(firstDone, second);
        list.refreshButton.performClick();
        first.countDown();
        firstDone.await(20, TimeUnit.SECONDS);
        // The server's rates change between the two answers.
        Files.write(ratesFile.toPath(), "{\"USD\": 4.0, \"TWD\": 128.0}".getBytes(StandardCharsets.UTF_8));
        second.countDown();
        awaitDownloads();
        idle();

        // The second answer wins: 128 / 4 = 32.0, not the first answer's 62 / 2 = 31.0.
        assertEquals(Arrays.asList("USD|1.0", "TWD|32.0"), query(ACCOUNTS));
    }

    @Test
    public void leavingTheAccountsWhileAFabRefreshRunsLeavesTheRatesAndTheApp() throws Exception {
        MainActivity activity = startApp();
        serve("{\"USD\": 2.0, \"TWD\": 62.0}");
        AccountsRecyclerViewFragment list = accounts(activity);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the download so the navigation below happens while it is pending.
        hold(new CountDownLatch(1), release);
        list.refreshButton.performClick();
        // The help item is picked, and the download ends before the screen is swapped.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.help));
        release.countDown();
        awaitDownloads();
        idle();

        // TWD still holds 31.9, so a result arriving after the list was left is not applied, and
        // the activity keeps running.
        assertEquals(Arrays.asList("USD|1.0", "TWD|31.9"), query(ACCOUNTS));
        assertFalse(activity.isFinishing());
    }

    /**
     * Holds the downloads queued after this call (they run one at a time) until release is counted
     * down; held is counted down once the hold begins.
     */
    private static void hold(CountDownLatch held, CountDownLatch release) {
        // The serial executor runs its tasks one after another, so this blocking task delays every
        // task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared.
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Waits until the downloads queued so far have run; their results then wait on the main looper. */
    private static void awaitDownloads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A release latch already at zero lets the hold end at once; done is counted only when
        // everything queued earlier has run.
        hold(done, new CountDownLatch(0));
        // The 20-second bound fails the test instead of letting it hang on a stuck download.
        assertTrue("the downloads did not end", done.await(20, TimeUnit.SECONDS));
    }

    private void serve(String rates) throws Exception {
        // Each call makes a fresh temp file and stores it in the field so @After can delete it.
        ratesFile = File.createTempFile("rates", ".json");
        Files.write(ratesFile.toPath(), rates.getBytes(StandardCharsets.UTF_8));
        // start() also writes the server's address into the RatesAddress setting that the app
        // reads.
        server = RatesStandIn.start(app, ratesFile);
    }

    private static AccountEditor newAccount(MainActivity activity) {
        accounts(activity).newButton.performClick();
        // The editor is opened for a result, so the intent is taken from the activity's
        // started-for-result queue and checked before use.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccountEditor.class.getName(), intent.getComponent().getClassName());
        // setup() runs the editor through create, start and resume, so its views exist.
        return Robolectric.buildActivity(AccountEditor.class, intent).setup().get();
    }

    /** The download shows the progress bar until its result is applied on the main thread. */
    private static void awaitRefresh(View progressBar) throws InterruptedException {
        // Checking visibility first means a refresh that never started fails at once rather than
        // passing immediately.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        long deadline = System.currentTimeMillis() + 20000;
        // Sleeps let the download thread run, and each idle() runs any result it posted to the
        // main looper; the loop gives up after 20 seconds.
        while (progressBar.getVisibility() != View.GONE) {
            assertTrue("the refresh did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }
}
