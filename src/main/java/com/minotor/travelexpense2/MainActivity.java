/*
 * Runs the app's single screen: a toolbar, a navigation drawer and one container that shows one
 * fragment at a time, picked from the drawer or by checks such as whether any travel exists. The
 * four database adapters opened in onCreate are shared by every helper here. The backup and
 * restore menu actions copy the raw database file to and from a db folder on external storage,
 * closing and reopening those adapters around a restore. The report action reads the ongoing
 * travel id from preferences. An AsyncTask then builds a landscape PDF table of
 * category-by-currency totals on a worker thread and hands the file to share and view intents.
 */
package com.minotor.travelexpense2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AccountDbAdapter;
import unnamed.CategoriesDBAdapter;

/**
 * Receives three kinds of callback: drawer item clicks, a database file picked in the DB file
 * dialog fragment (which triggers a restore), and a colour picked in the colour picker (stored for
 * icons). Each arrives on the main thread, so each may touch the views and adapters directly.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DBFilesRecyclerViewDialogFragment.DBFileSelectedListener, ColorPickerDialog.OnColorChangedListener {
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TransactionsDBAdapter transactionsDb;
    private AccountDbAdapter currencyDb;
    private CategoriesDBAdapter categoryDb;
    private TravelDBAdapter travelDb;
    private ImageView navHeaderIcon;

    /**
     * Holds the last name typed in the save dialog, trimmed and without the .db suffix that
     * backupDatabase adds.
     */
    private String dbFileName = null;
    /**
     * Holds the last file name handed back by the DB file picker; onDBFileSelected passes it
     * unchanged to restoreDatabase.
     */
    private String selectedDbFile = null;

    /**
     * The screen fragments are created once per activity instance and reused by every replace, so
     * opening a screen twice shows the same object. The isVisible checks in the clear and restore
     * paths rely on this identity.
     */
    private final TravelRecyclerViewFragment travelListFragment = new TravelRecyclerViewFragment();
    private final TravelTransactionsViewPagerFragment travelTransactionsFragment = new TravelTransactionsViewPagerFragment();

    private final TravelCalendarTransactionsViewPagerFragment calendarTransactionsFragment = new TravelCalendarTransactionsViewPagerFragment();
    private final AccountSummaryFragment accountSummaryFragment = new AccountSummaryFragment();
    private final CategorySummaryFragment categorySummaryFragment = new CategorySummaryFragment();
    private final AccountsRecyclerViewFragment accountsListFragment = new AccountsRecyclerViewFragment();
    private final CategoriesRecyclerViewFragment categoriesListFragment = new CategoriesRecyclerViewFragment();
    private final TimingSummaryFragment timingSummaryFragment = new TimingSummaryFragment();
    private final HelpFragment helpFragment = new HelpFragment();
    private final PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
    private final SplashFragment splashFragment = new SplashFragment();
    private final DBFilesRecyclerViewDialogFragment dbFilesDialogFragment = new DBFilesRecyclerViewDialogFragment();
    private final ExpenseChartViewPagerFragment chartFragment = new ExpenseChartViewPagerFragment();
    private EditText dbFileNameInput;
    /**
     * Read from preferences in onCreate. It is true only until the first launch has seeded the
     * default accounts and categories.
     */
    private boolean firstTimeFlag = true;
    private BaseFont pdfBaseFont;
    /**
     * Built in onCreate from pdfBaseFont and used for every paragraph and table cell in the
     * report. Because it is static, it is shared by all instances of this activity, and the latest
     * onCreate sets it.
     */
    private static Font pdfFont;
    private File pdfFile;
    private Document pdfDocument;
    /**
     * Filled by writePdfReport on the worker thread just before the title paragraph is built. It
     * is static, so its value outlives the report that set it.
     */
    private static String travelTopic;
    /**
     * Starts at -1 and receives the ongoing travel id in shareSummaryReport just before the export
     * task starts. Every report query filters by this field rather than rereading preferences, so
     * a travel switched during an export does not change the report.
     */
    private long selectedTravelId = -1;
    /**
     * Is true for 2000 ms after a back press that did not close the drawer; a second press inside
     * that window lets the activity finish.
     */
    private boolean exitPending;
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Holds the tag of the last screen opened from the drawer or a showNo helper, and
     * onSaveInstanceState stores it. Screens shown from onCreate, the header icon or a restore are
     * committed without a tag and leave it unchanged; it is null until the first tagged screen.
     */
    private String currentFragmentTag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // Loads an Adobe CJK font with a Unicode CMap so topic and category names outside
            // Latin script can render. The false flag leaves it unembedded in the PDF. If loading
            // throws, the trace is printed and pdfBaseFont stays null before the Font below is
            // built.
            pdfBaseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        pdfFont = new Font(pdfBaseFont, 12.0f, Font.NORMAL, BaseColor.DARK_GRAY);

        // The SDK is initialised with the application context before the banner requests its first
        // ad.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer. syncState sets the icon to
        // match whether the drawer is open, which the drawer listener alone does not do on
        // creation.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // All four adapters stay open until onDestroy; a restore closes them while it replaces the
        // file and opens them again. Other helpers use these fields directly, so they must be
        // opened before any screen can query them.
        transactionsDb = new TransactionsDBAdapter(this);
        transactionsDb.open();
        currencyDb = new AccountDbAdapter(MainActivity.this);
        currencyDb.open();
        categoryDb = new CategoriesDBAdapter(this);
        categoryDb.open();
        travelDb = new TravelDBAdapter(MainActivity.this);
        travelDb.open();

        // The flag is written back as false before any seed row is inserted, so later launches
        // skip the seeding. Both flag and ongoing travel id live in this one preferences file.
        SharedPreferences pref = getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_PRIVATE);
        firstTimeFlag = pref.getBoolean("FirstTimeFlag", true);
        if (firstTimeFlag) {
            firstTimeFlag = false;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("FirstTimeFlag", false);
            editor.apply();

            // Every total divides an amount by its account's rate, so the account seeded with rate
            // 1.0 is the unit the totals are shown in. For example, 319 in the second account
            // converts to 319 / 31.9 = 10.0.
            currencyDb.insertAccount(getResources().getString(R.string.usd), 1.0);
            currencyDb.insertAccount(getResources().getString(R.string.ntd), 31.9);

            // Seeds eight default categories, with the first argument running 0 to 7 in the order
            // listed.
            categoryDb.insertCategory(0, getResources().getString(R.string.airticket));
            categoryDb.insertCategory(1, getResources().getString(R.string.transportation));
            categoryDb.insertCategory(2, getResources().getString(R.string.hotel));
            categoryDb.insertCategory(3, getResources().getString(R.string.food));
            categoryDb.insertCategory(4, getResources().getString(R.string.entrancefee));
            categoryDb.insertCategory(5, getResources().getString(R.string.visa));
            categoryDb.insertCategory(6, getResources().getString(R.string.others));
            categoryDb.insertCategory(7, getResources().getString(R.string.souvenir));
        }

        // After a recreation the fragment manager re-adds the container's fragment by itself, so
        // no transaction is committed on this path. On a fresh start the timing summary is shown
        // only when the stored ongoing travel id still names a travel; otherwise the travel list
        // is shown.
        if (savedInstanceState != null) {
            String savedFragmentTag = savedInstanceState.getString("Fragment_Tag");
            fragmentManager.findFragmentByTag(savedFragmentTag);
        } else if (travelDb.isTravelsInDB() && travelDb.isTravelInDB(getOngoingTravelId())) {
            fragmentManager.beginTransaction().replace(R.id.container, timingSummaryFragment).commit();
            getSupportActionBar().setTitle(getString(R.string.time_serial));
            // The menu is addressed by position, so these indexes (0 travels, 1 transactions, 5
            // timing, 6 accounts, 7 categories, as used in this class) must follow the order of
            // the drawer menu resource.
            navigationView.getMenu().getItem(5).setChecked(true);
        } else {
            fragmentManager.beginTransaction().replace(R.id.container, travelListFragment).commit();
            getSupportActionBar().setTitle(getString(R.string.travel_title));
            navigationView.getMenu().getItem(0).setChecked(true);
        }

        TextView appName = navigationView.getHeaderView(0).findViewById(R.id.nav_header_appname);
        // The header shows the app name with the version suffix written in here, so it must be
        // changed by hand with each release.
        appName.setText(getResources().getString(R.string.app_name) + " - 3.7.1");

        navHeaderIcon = navigationView.getHeaderView(0).findViewById(R.id.nav_header_icon);
        // Tapping the header icon shows the splash fragment without a tag, so currentFragmentTag
        // still names the screen shown before it.
        navHeaderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction().replace(R.id.container, splashFragment).commit();
                drawerLayout.closeDrawer(GravityCompat.START);
                toolbar.setTitle(getString(R.string.app_name));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so a denied permission is asked for again each time the activity
        // becomes visible. When granted, the two directory getters are called only for their side
        // effect of creating the folders; their return values are dropped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            startRWStoragePermissionRequest();
        } else {
            getThisAppPdfDir();
            getThisAppPhotoDir();
        }
    }

    @Override
    public void onBackPressed() {
        // Traces as follows. The first press with the drawer closed sets exitPending, shows the
        // confirm snackbar and schedules a reset after 2000 ms. A second press within that time
        // reaches super.onBackPressed, which finishes the activity. A press after the reset starts
        // the cycle again.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                super.onBackPressed();
            }
            exitPending = true;
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.confirm_exit), Snackbar.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item returns true to consume the click. Anything else falls through to the
        // superclass, which handles items such as home.
        switch (id) {
            case R.id.clear_transactions:
                confirmClearTransactions();
                return true;
            case R.id.save_db_to_sd:
                showSaveDbDialog();
                return true;
            case R.id.download_db:
                // A confirmation dialog comes first. Only OK opens the file picker, whose choice
                // returns through onDBFileSelected and overwrites the live database.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_file_download_black_24dp)
                        .setTitle(getString(R.string.download_db))
                        .setMessage(getString(R.string.download_db_alert))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dbFilesDialogFragment.show(getSupportFragmentManager(), "DBFILEPICKER");
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            case R.id.shareSummaryReport:
                // The catch only covers exceptions thrown while the export starts on this thread.
                // Intents launched later from onPostExecute handle their own failures.
                try {
                    shareSummaryReport();
                } catch (ActivityNotFoundException e) {
                    Log.e("Share pdf report", e.toString());
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.pdf_reader_installed), Snackbar.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_icon_color:
                // The picked colour comes back through colorChanged, because this activity is
                // passed as the listener.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, this, 0xFF777777);
                colorPickerDialog.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // This local variable shadows the field; both come from getSupportFragmentManager and
        // refer to the same manager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case R.id.travels:
                fragmentManager.beginTransaction().replace(R.id.container, travelListFragment, "TRAVEL_RV").commit();
                currentFragmentTag = "TRAVEL_RV";
                toolbar.setTitle(getResources().getString(R.string.travel_title));
                // The travel list opens even when there are no travels, because it is where a
                // travel is created; the snackbar only adds a hint.
                if (!travelDb.isTravelsInDB()) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_travel_created), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.travel_transactions:
                // Screens that list a travel's data require at least one travel; otherwise
                // showNoTravelScreen sends the user to the travel list instead.
                if (travelDb.isTravelsInDB()) {
                    fragmentManager.beginTransaction().replace(R.id.container, travelTransactionsFragment, "TRAVEL_TRANSACTIONS_RV").commit();
                    currentFragmentTag = "TRAVEL_TRANSACTIONS_RV";
                    toolbar.setTitle(getResources().getString(R.string.transactions_list));
                } else {
                    showNoTravelScreen();
                }
                break;
            case R.id.transaction_calendar:
                if (travelDb.isTravelsInDB()) {
                    fragmentManager.beginTransaction().replace(R.id.container, calendarTransactionsFragment, "TRANSACTION_CALENDAR").commit();
                    currentFragmentTag = "TRANSACTION_CALENDAR";
                    toolbar.setTitle(getResources().getString(R.string.calendar_transactions));
                } else {
                    showNoTravelScreen();
                }
                break;
            case R.id.account_list:
                fragmentManager.beginTransaction().replace(R.id.container, accountsListFragment, "ACCOUNTS_RV").commit();
                currentFragmentTag = "ACCOUNTS_RV";
                toolbar.setTitle(getResources().getString(R.string.accounts_list));
                break;
            case R.id.account_summary:
                if (travelDb.isTravelsInDB()) {
                    // The checks run in a set order: travels first, then accounts. If the stored
                    // ongoing id was deleted, or is the unset default 0, it is replaced by the
                    // first travel returned by getAllTravel. loadTravelItems is only reached after
                    // isTravelsInDB returned true.
                    if(currencyDb.isAccountsInDB()) {
                        if (!isTravelInDb(getOngoingTravelId())) {
                            setOngoingTravelId(loadTravelItems().get(0).getTravelId());
                        }
                        fragmentManager.beginTransaction().replace(R.id.container, accountSummaryFragment, "Account Summary").commit();
                        currentFragmentTag = "Account Summary";
                        toolbar.setTitle(getResources().getString(R.string.account_summary));
                    } else {
                        showNoAccountsScreen();
                    }
                } else {
                    showNoTravelScreen();
                }
                break;
            case R.id.category_summary:
                if (travelDb.isTravelsInDB()) {
                    // Mirrors the account summary branch, with categories instead of accounts as
                    // the second requirement and the category list as the redirect.
                    if (categoryDb.isCategoriesInDB()) {
                        if (!isTravelInDb(getOngoingTravelId())) {
                            setOngoingTravelId(loadTravelItems().get(0).getTravelId());
                        }
                        fragmentManager.beginTransaction().replace(R.id.container, categorySummaryFragment, "Category Summary").commit();
                        currentFragmentTag = "Category Summary";
                        toolbar.setTitle(getResources().getString(R.string.category_summary));
                    } else {
                        showNoCategoriesScreen();
                    }
                } else {
                    showNoTravelScreen();
                }
                break;
            case R.id.timing_summary:
                if (travelDb.isTravelsInDB()) {
                    // Resets a stale ongoing id to the first travel before the summary is shown,
                    // so the fragment opens on an existing travel.
                    if (!isTravelInDb(getOngoingTravelId())) {
                        setOngoingTravelId(loadTravelItems().get(0).getTravelId());
                    }
                    if (travelDb.isTravelsInDB()) {
                        if (travelDb.isTravelInDB(getOngoingTravelId())) {
                            fragmentManager.beginTransaction().replace(R.id.container, timingSummaryFragment, "TIMING_SUMMARY").commit();
                            currentFragmentTag = "TIMING_SUMMARY";
                            toolbar.setTitle(getResources().getString(R.string.time_serial));
                        }
                    }
                } else {
                    showNoTravelScreen();
                }
                break;
            case R.id.category_list:
                fragmentManager.beginTransaction().replace(R.id.container, categoriesListFragment, "CATEGORIES_RV").commit();
                currentFragmentTag = "CATEGORIES_RV";
                toolbar.setTitle(getResources().getString(R.string.category_list));
                break;
            case R.id.chart:
                fragmentManager.beginTransaction().replace(R.id.container, chartFragment, "CHART_VP").commit();
                currentFragmentTag = "CHART_VP";
                toolbar.setTitle(getResources().getString(R.string.chart));
                break;
            case R.id.help:
                fragmentManager.beginTransaction().replace(R.id.container, helpFragment, "HELP_FRAG").commit();
                currentFragmentTag = "HELP_FRAG";
                toolbar.setTitle(getResources().getString(R.string.help));
                break;
            case R.id.privacy_policy:
                fragmentManager.beginTransaction().replace(R.id.container, privacyPolicyFragment, "PRIVACY_POLICY_FRAG").commit();
                currentFragmentTag = "PRIVACY_POLICY_FRAG";
                toolbar.setTitle(getResources().getString(R.string.privacy_policy));
                break;
        }
        // Returning true lets the navigation view mark the tapped item as checked after this
        // method returns.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Redirects to the travel list under its tag and title. The checked mark is set 300 ms later,
     * because returning true from onNavigationItemSelected checks the tapped item afterwards. An
     * immediate setChecked would be overridden by that, leaving the wrong item highlighted.
     */
    private void showNoTravelScreen() {
        fragmentManager.beginTransaction().replace(R.id.container, travelListFragment, "TRAVEL_RV").commit();
        currentFragmentTag = "TRAVEL_RV";
        getSupportActionBar().setTitle(getResources().getString(R.string.travel_title));
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_travel_created), Snackbar.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationView.getMenu().getItem(0).setChecked(true);
            }
        }, 300);
    }

    /**
     * Does the same redirect as showNoTravelScreen, but to the category list at menu index 7.
     */
    private void showNoCategoriesScreen() {
        fragmentManager.beginTransaction().replace(R.id.container, categoriesListFragment, "CATEGORIES_RV").commit();
        currentFragmentTag = "CATEGORIES_RV";
        getSupportActionBar().setTitle(getResources().getString(R.string.category_list));
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_category_created), Snackbar.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationView.getMenu().getItem(7).setChecked(true);
            }
        }, 300);
    }


    /**
     * Does the same redirect as showNoTravelScreen, but to the account list at menu index 6.
     */
    private void showNoAccountsScreen() {
        fragmentManager.beginTransaction().replace(R.id.container, accountsListFragment, "ACCOUNTS_RV").commit();
        currentFragmentTag = "ACCOUNTS_RV";
        getSupportActionBar().setTitle(getResources().getString(R.string.accounts_list));
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_account_created), Snackbar.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationView.getMenu().getItem(6).setChecked(true);
            }
        }, 300);
    }

    /**
     * The dialog's own view supplies the name field, kept in dbFileNameInput so the OK handler can
     * read it after the builder returns.
     */
    private void showSaveDbDialog() {
        View view = View.inflate(MainActivity.this, R.layout.save_db_dialog, null);
        dbFileNameInput = view.findViewById(R.id.sd_file_name);
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.drawable.ic_save_black_24dp)
                .setView(view)
                .setTitle(MainActivity.this.getString(R.string.save_db))
                .setMessage(MainActivity.this.getString(R.string.input_db_file_name))
                .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The length check runs before trimming. Input shorter than three
                        // characters closes the dialog with no backup and no message, while "  a"
                        // passes and is saved as a.db.
                        if(dbFileNameInput.getText().length() >= 3) {
                            dbFileName = dbFileNameInput.getText().toString().trim();
                            backupDatabase(dbFileName);
                        }
                    }
                })
                .setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An adapter is null only if onCreate ended before creating it. Each open adapter is
        // closed here so no database connection outlives the activity.
        if (transactionsDb != null) {
            transactionsDb.close();
        }
        if (currencyDb != null) {
            currencyDb.close();
        }
        if (categoryDb != null) {
            categoryDb.close();
        }
        if (travelDb != null) {
            travelDb.close();
        }
    }

    /**
     * The request code must match the 123 checked in onRequestPermissionsResult, or the answer is
     * ignored.
     */
    public void startRWStoragePermissionRequest() {
        int PERMISSION_REQUEST_CODE = 123;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both grants are needed. A denial asks again straight away while the system still shows
        // the prompt; after a permanent denial it answers at once, so it is not asked again.
        if (requestCode == 123 && grantResults.length >= 2) {
            // Results come in the order the permissions were requested: index 0 is write and index
            // 1 is read.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getThisAppPdfDir();
                getThisAppPhotoDir();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startRWStoragePermissionRequest();
                }
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.permission_request), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * From Android Q on, this uses the app-specific external files directory, which needs no
     * storage permission. Earlier versions use a folder at the root of shared external storage,
     * and return null when that storage is not mounted. The folder is created on demand, so the
     * returned directory exists unless mkdirs failed.
     */
    public File getThisAppPdfDir() {
        File thisAppExtFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thisAppExtFile = new File(getExternalFilesDir(null), "com.minotor.travelexpense2/pdf");
            if (!thisAppExtFile.exists()){
                thisAppExtFile.mkdirs();
            }
            return thisAppExtFile;
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                thisAppExtFile = new File(Environment.getExternalStorageDirectory(), "com.minotor.travelexpense2/pdf");
                if (!thisAppExtFile.exists()){
                    thisAppExtFile.mkdirs();
                }
                return thisAppExtFile;
            }
            return null;
        }
    }
    /**
     * Uses the same per-version placement as getThisAppPdfDir, with a photo folder instead of pdf.
     */
    public File getThisAppPhotoDir() {
        File thisAppExtFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thisAppExtFile = new File(getExternalFilesDir(null), "com.minotor.travelexpense2/photo");
            if (!thisAppExtFile.exists()){
                thisAppExtFile.mkdirs();
            }
            return thisAppExtFile;
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                thisAppExtFile = new File(Environment.getExternalStorageDirectory(), "com.minotor.travelexpense2/photo");
                if (!thisAppExtFile.exists()){
                    thisAppExtFile.mkdirs();
                }
                return thisAppExtFile;
            }
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag may be null when no tagged screen has been opened yet.
        outState.putString("Fragment_Tag", currentFragmentTag);
    }

    /**
     * This copies the raw SQLite file DB4TravelExpense to <external
     * storage>/com.minotor.travelexpense2/db/<fileName>.db, overwriting any file of that name. If
     * the database file is absent, nothing is written and no message is shown. An IO error is
     * logged and reported to the user.
     */
    private void backupDatabase(String fileName) {
        // Backup database to the SD card
        try {
            // The db folder is always built under the shared external storage root, whatever the
            // Android version, and restoreDatabase reads from the same folder.
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + "com.minotor.travelexpense2" + File.separator + "db");
            if (!path.exists()) {
                path.mkdirs();
            }
            // A typed name of trip becomes trip.db in the db folder.
            fileName = fileName + ".db";

            File db_inFile = this.getDatabasePath("DB4TravelExpense");
            File db_outFile = new File(path, fileName);

            if (db_inFile.exists()) {
                try (FileChannel src = new FileInputStream(db_inFile).getChannel();
                     FileChannel dst = new FileOutputStream(db_outFile).getChannel()) {
                    // FileOutputStream opened without append truncates an existing file first, so
                    // a smaller database leaves no bytes of an older backup behind.
                    dst.transferFrom(src, 0, src.size());
                }
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.db_save_success), Snackbar.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Log.e("BackupDB", e.toString());
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.backup_failed), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * This copies a backup over the live DB4TravelExpense file, with the adapters opened in
     * onCreate closed meanwhile. If the backup directory does not exist, nothing happens and no
     * message is shown.
     */
    private void restoreDatabase(String fileName) {
        // Restore database from the SD card
        try {
            // The picked file name is used exactly as given; no .db suffix is added here, unlike
            // backupDatabase.
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + "com.minotor.travelexpense2" + File.separator + "db");
            if (path.exists()) {
                File db_inFile = this.getDatabasePath("DB4TravelExpense");
                File db_outFile = new File(path, fileName);
                if (db_outFile.exists()) {
                    // The adapters are closed before the copy, so no connection holds the old file
                    // while its bytes are replaced.
                    closeDatabases();
                    try (FileChannel src = new FileInputStream(db_outFile).getChannel();
                         FileChannel dst = new FileOutputStream(db_inFile).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        openDatabases();
                    }
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.db_download_success), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_backup_db), Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            Log.e("RestoreDB", e.toString());
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.restore_failed), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the adapters opened in onCreate, so that no open connection keeps pages of the
     * database file while a restore replaces it. openDatabases opens them again.
     */
    void closeDatabases() {
        transactionsDb.close();
        currencyDb.close();
        categoryDb.close();
        travelDb.close();
    }

    /**
     * Reopens the adapters in the same order closeDatabases closed them. After a restore, each
     * connection reads the copied file.
     */
    void openDatabases() {
        transactionsDb.open();
        currencyDb.open();
        categoryDb.open();
        travelDb.open();
    }

    private void confirmClearTransactions() {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.drawable.ic_warning_red_24dp)
                .setTitle(this.getString(R.string.alert))
                .setMessage(this.getString(R.string.reset_transactions))
                .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only the ongoing travel's transactions are deleted. A failed delete
                            // is printed, and the transaction screen is still refreshed and shown.
                            transactionsDb.deleteTravelTransactions(getOngoingTravelId());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Detaching and attaching destroy and rebuild the fragment's view, so its
                        // list is read again from the database. If the screen is not visible, it
                        // is brought up under its tag instead.
                        if(travelTransactionsFragment.isVisible()){
                            travelTransactionsFragment.onResume();
                            getSupportFragmentManager().beginTransaction().detach(travelTransactionsFragment).commit();
                            getSupportFragmentManager().beginTransaction().attach(travelTransactionsFragment).commit();
                        }else{
                            getSupportFragmentManager().beginTransaction().replace(R.id.container, travelTransactionsFragment, "TRAVEL_TRANSACTIONS_RV").commit();
                        }
                        getSupportActionBar().setTitle(getString(R.string.transactions_list));
                        navigationView.getMenu().getItem(1).setChecked(true);
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel), null)
                .show();
    }

    /**
     * The assignment inside the condition sets selectedTravelId before the export starts, and
     * every report query depends on it. An unset preference (0) or a deleted travel fails this
     * check, so no report is written.
     */
    private void shareSummaryReport() {
        // createPdfFile may return null after showing its own no-storage message. The report then
        // stops without a further message, and it also stops silently when the ongoing travel no
        // longer exists.
        pdfFile = createPdfFile();
        if (pdfFile != null && isTravelInDb(selectedTravelId = getOngoingTravelId())) {
            // At least one account and one category must exist, because the table needs one
            // currency column and one category row. An empty travel passes this check and yields
            // zero totals.
            if(loadCurrencyIds().size() > 0 && loadCategoryIds().size() > 0) {
                ExportPdfTask task = new ExportPdfTask(MainActivity.this);
                // The absolute path is the task's only parameter; onPostExecute reads the pdfFile
                // field itself.
                task.execute(pdfFile.getAbsolutePath());
            }else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_data_db), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private File createPdfFile() {
        File pdfFile;
        String pdfFileName;
        // The date stamp follows the default locale's calendar and digits, and has no time part. A
        // second export on the same day gets the same name and overwrites the earlier report.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateTime = sdf.format(new Date());
        pdfFileName = "ExpenseStatistics_" + dateTime + ".pdf";

        // getThisAppPdfDir is called twice, so the folder is checked or created twice; on Android
        // Q and later it is never null.
        if(getThisAppPdfDir() != null){
            pdfFile = new File(getThisAppPdfDir(), pdfFileName);
        }else{
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_LONG).show();
            return null;
        }
        return pdfFile;
    }

    /**
     * Writes the ongoing travel id to the same preferences file the first-run flag uses; apply
     * writes in the background, and getOngoingTravelId reads the new value at once in this
     * process.
     */
    private void setOngoingTravelId (long id) {
        SharedPreferences preferences = getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_MULTI_PROCESS);
        preferences.edit().putLong("OngoingTravelId", id).apply();
    }

    private long getOngoingTravelId() {
        SharedPreferences preferences = getSharedPreferences("TRAVELEXPENSE2_INFO", MODE_MULTI_PROCESS);
        // Returns 0 when no travel was ever selected. Callers test it with isTravelInDB and never
        // use it directly as a travel.
        return preferences.getLong("OngoingTravelId", 0);
    }

    /**
     * Opens a second travel adapter of its own instead of using travelDb, and closes it before
     * returning. Rows keep the order getAllTravel returns, so index 0 is the first travel of that
     * query.
     */
    private List<TravelItem> loadTravelItems() {
        List<TravelItem> travelItemList = new ArrayList<>();
        TravelDBAdapter travelDBAdapter = new TravelDBAdapter(this);
        travelDBAdapter.open();

        Cursor cursor = null;
        try {
            cursor = travelDBAdapter.getAllTravel();

            if (cursor != null && cursor.moveToFirst()) {
                // The loop runs getCount times. It moves only while the cursor is not on the last
                // row, so three rows give three items and no move past the end.
                for (int ind = 0; ind < cursor.getCount(); ind++) {
                    long travelId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String topic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));

                    TravelItem item = new TravelItem(travelId, imagePath, topic);
                    travelItemList.add(item);
                    if(!cursor.isLast()){
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        travelDBAdapter.close();
        return travelItemList;
    }

    private boolean isTravelInDb(long id) {
        return travelDb.isTravelInDB(id);
    }

    private void sharePdf(File file) {
        if (file.exists()) {
            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.minotor.travelexpense2.provider", file);
            Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
            shareFileIntent.setDataAndType(uri, "application/pdf");
            shareFileIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareFileIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
            shareFileIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.expense_summary));
            // The flags grant the receiving app temporary access to the content URI; without them
            // it cannot open the file.
            shareFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The chooser is started first and the viewer right after, so both are opened on top
            // of this activity.
            startActivity(Intent.createChooser(shareFileIntent, "Share File"));
        }
    }

    private void viewPdf(File file) {
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(this, "com.minotor.travelexpense2.provider", file);
            Intent pdfIntend = new Intent(Intent.ACTION_VIEW);
            pdfIntend.setDataAndType(uri, "application/pdf");
            pdfIntend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(pdfIntend);
            } catch (ActivityNotFoundException e) {
                Log.e("View pdf report", e.toString());
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.pdf_reader_installed), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ids, codes and names are read in the order of the same getAllAccounts or getAllCategories
     * queries. Position i in one list describes the same row as position i in another, and the PDF
     * table relies on this.
     */
    private List<Long> loadCurrencyIds() {
        List<Long> currencyIdList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = currencyDb.getAllAccounts();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    currencyIdList.add(id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return currencyIdList;
    }

    private List<String> loadCurrencyCodes() {
        List<String> currencyList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = currencyDb.getAllAccounts();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String c = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                    currencyList.add(c);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return currencyList;
    }

    /**
     * Looks up one account's rate per call. A missing account or an SQL error leaves the rate at
     * 1.0, so that amount is counted unconverted.
     */
    private Double getExchangeRate(long currency_id) {
        double er = 1.0;
        Cursor cr = null;
        try {
            cr =  currencyDb.getAccount(currency_id);
            if (cr != null && cr.moveToFirst()) {
                er = cr.getDouble(cr.getColumnIndexOrThrow("exchangerate"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return er;
    }

    /**
     * Returns category ids in getAllCategories order. The size of this list sets the number of
     * category rows in the report.
     */
    private List<Long> loadCategoryIds() {
        List<Long> categoryIdList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = categoryDb.getAllCategories();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    categoryIdList.add(id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryIdList;
    }

    private List<String> loadCategoryNames() {
        List<String> categoryNameList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = categoryDb.getAllCategories();
            if (cursor != null && cursor.moveToFirst()) {
                // The inner loop reads every row on the first outer pass. Later passes find the
                // cursor after the last row and add nothing, so each name appears once, in query
                // order.
                for(int i = 0; i < cursor.getCount(); i++) {
                    while (!cursor.isAfterLast()) {
                        String c = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                        categoryNameList.add(c);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryNameList;
    }

    /**
     * Counts accounts through a separate adapter opened and closed here. It returns 0 when the
     * query is empty or null, and its value sets the table's column count.
     */
    private Integer countCurrencies() {
        int size;
        AccountDbAdapter currencyDb = new AccountDbAdapter(this);
        currencyDb.open();
        Cursor currencyCursor = currencyDb.getAllAccounts();
        if(currencyCursor != null && currencyCursor.moveToFirst()) {
            size = currencyCursor.getCount();
        }else {
            size = 0;
        }
        if (currencyCursor != null) {
            currencyCursor.close();
        }
        currencyDb.close();
        return size;
    }

    /**
     * Sums the raw amounts of one account for the selected travel without converting them, so the
     * footer's first row shows each currency in its own units.
     */
    private Double getAccountTotal(long currency_id) {
        Double accountTotal = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getAccountTravelTransactions(selectedTravelId, currency_id);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    accountTotal += amount;
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountTotal;
    }

    /**
     * Converts each amount by its account's rate; with rate 31.9, amounts 159.5 and 159.5 give 5.0
     * + 5.0 = 10.0. The rate is queried again for every transaction.
     */
    private Double getAccountTotalInBase(long currency_id) {
        Double accountTotalInBase = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getAccountTravelTransactions(selectedTravelId, currency_id);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    accountTotalInBase += amount / getExchangeRate(currency_id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountTotalInBase;
    }

    /**
     * Adds up every transaction of the selected travel in the base unit, each divided by the rate
     * of its own account. This is the denominator of every percentage in the report.
     */
    private Double getTotalExpense() {
        Double totalAmount = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getTravelTransactions(selectedTravelId);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    long account_id = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
                    totalAmount += amount / getExchangeRate(account_id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalAmount;
    }

    /**
     * Divides the account's base total by the travel's base total. With 30.0 from one account and
     * 10.0 from another, this returns 0.75 and 0.25. If the total is 0.0, the result follows
     * double division and is NaN or infinite, with no exception.
     */
    private Double getAccountPercentage(long currency_id) {
        Double percentage = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getAccountTravelTransactions(selectedTravelId, currency_id);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    percentage += amount / getExchangeRate(currency_id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return percentage / getTotalExpense();
    }

    /**
     * Sums one category's raw amounts in one account for the selected travel; this is the value of
     * each body cell of the table.
     */
    private Double getCategoryAccountTotal(long category_id, long currency_id) {
        Double categoryAccountTotal = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getCategoryAccountTravelTransactions(selectedTravelId, category_id, currency_id);
            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    categoryAccountTotal += amount;
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryAccountTotal;
    }

    /**
     * Sums a category's transactions across all accounts in the base unit, using each
     * transaction's own account rate.
     */
    private Double getCategoryTotal(long category_id) {
        Double sum = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getCategoryTravelTransactions(selectedTravelId, category_id);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    long account_id = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
                    sum += amount / getExchangeRate(account_id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sum;
    }

    /**
     * Divides the category's base total by the travel's base total. Across categories these shares
     * add to 1.0 when every transaction belongs to a listed category and the total is not zero.
     */
    private Double getCategoryPercentage(long category_id) {
        Double percentage = 0.0;
        Cursor cursor = null;
        try {
            cursor = transactionsDb.getCategoryTravelTransactions(selectedTravelId, category_id);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()){
                    double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
                    long account_id = cursor.getLong(cursor.getColumnIndexOrThrow("account_id"));
                    percentage += amount / getExchangeRate(account_id);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return percentage / getTotalExpense();
    }

    /**
     * Runs on the AsyncTask worker thread. The page is A4 turned to landscape with 2-point
     * margins. The output stream is closed in every case. A failure is printed, not rethrown, and
     * the file is deleted, so no partial or older report is shared.
     */
    private void writePdfReport(String filePath) {
        // Opening the stream creates or truncates the file at filePath before any content is
        // added.
        try (FileOutputStream pdfOut = new FileOutputStream(filePath)) {
            pdfDocument = new Document(PageSize.A4.rotate(), 2, 2, 2, 2);
            // The writer must be attached before open, so that content added afterwards streams
            // into pdfOut.
            PdfWriter.getInstance(pdfDocument, pdfOut);
            pdfDocument.open();
            pdfDocument.addTitle(this.getResources().getString(R.string.expense_summary));
            pdfDocument.addAuthor("publisher.example");
            pdfDocument.addSubject(this.getResources().getString(R.string.expense_summary));
            // The topic is empty when the selected travel has no row.
            travelTopic = getTravelTopic(selectedTravelId);
            // Unlike createPdfFile, this pattern uses slashes and the JVM default locale, so the
            // printed date may differ in form from the file name's date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String dateTime = sdf.format(new Date());
            pdfDocument.add(new Paragraph("\n\n"));
            Paragraph paragraph1 = new Paragraph(dateTime, pdfFont);
            paragraph1.setAlignment(Element.ALIGN_CENTER);
            pdfDocument.add(paragraph1);
            pdfDocument.add(new Paragraph("\n"));
            Paragraph paragraph2 = new Paragraph(travelTopic, pdfFont);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            pdfDocument.add(paragraph2);
            pdfDocument.add(new Paragraph("\n\n"));
            PdfPTable table = buildSummaryTable();
            pdfDocument.add(table);
            pdfDocument.close();
        } catch (DocumentException dex) {
            System.err.println(dex.getMessage());
            new File(filePath).delete();
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            new File(filePath).delete();
        }
    }

    private String getTravelTopic(long id) {
        TravelDBAdapter travelDBAdapter = new TravelDBAdapter(this);
        travelDBAdapter.open();
        String travelTopic = "";
        Cursor cursor = null;
        try {
            cursor = travelDBAdapter.getTravel(id);

            if (cursor != null && cursor.moveToFirst()) {
                travelTopic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        travelDBAdapter.close();
        return travelTopic;
    }

    /**
     * Traces the layout for n accounts: the table has n + 3 columns and its cells wrap row by row.
     * The header holds a blank, the n codes, Total and %. Each category row holds its name, n raw
     * totals, a base total and a share. The footer's 3n + 9 cells wrap into three full rows. The
     * first is Total, n raw totals and two blanks. The second is a blank, n base totals, the grand
     * total and a blank. The third is %, n account shares, a blank and 100%.
     */
    private PdfPTable buildSummaryTable() {
        Integer currencyCount = countCurrencies();
        // The count comes from countCurrencies while the rows use loadCurrencyIds. Both read
        // getAllAccounts, so they agree as long as accounts do not change during the export.
        PdfPTable table = new PdfPTable(currencyCount + 3);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        float[] headerWidths = new float[currencyCount + 1];
        for (int i = 0; i < currencyCount + 1; i++) {
            headerWidths[i] = 1;
        }
        try {
            table.setWidths(headerWidths);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        PdfPCell cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(80, 240, 240));
        table.addCell(cell);

        // Each header code is the account at position i of getAllAccounts, matching data column i
        // of every later row.
        for (int i = 0; i < currencyCount; i++) {
            cell = new PdfPCell(new Phrase(loadCurrencyCodes().get(i), pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(80, 240, 240));
            table.addCell(cell);
        }
        cell = new PdfPCell(new Phrase("Total", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("%", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);

        // Marks the first row as a header, so it is repeated at the top of each page when the
        // table spans pages.
        table.setHeaderRows(1);

        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Each loadCategoryIds, loadCategoryNames and loadCurrencyIds call runs a fresh query.
        // These lists are read again for every row and cell rather than once for the table.
        for (int i = 0; i < loadCategoryIds().size(); i++) {
            cell = new PdfPCell(new Phrase(loadCategoryNames().get(i), pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(80, 240, 240));
            table.addCell(cell);
            for (int j = 0; j < loadCurrencyIds().size(); j++) {
                // String.valueOf prints the full double, so 19.75 stays 19.75 and 20.0 prints as
                // 20.0, unlike the rounded totals.
                cell = new PdfPCell(new Phrase(String.valueOf(getCategoryAccountTotal(loadCategoryIds().get(i), loadCurrencyIds().get(j))), pdfFont));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(cell);
            }
            // Rounds to one decimal in the default locale, so the separator may be a comma; 12.34
            // becomes 12.3.
            String total = String.format(Locale.getDefault(),"%.1f", getCategoryTotal(loadCategoryIds().get(i)));
            cell = new PdfPCell(new Phrase(total, pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBackgroundColor(new BaseColor(240, 240, 240));
            table.addCell(cell);

            // A percent formatter multiplies by 100, so 0.25 prints as 25.00% in an English locale
            // with the two forced decimals.
            NumberFormat pctFormatter = NumberFormat.getPercentInstance();
            pctFormatter.setMinimumFractionDigits(2);
            String pct;
            pct = pctFormatter.format(getCategoryPercentage(loadCategoryIds().get(i)));
            cell = new PdfPCell(new Phrase(pct, pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(240, 240, 240));
            table.addCell(cell);
        }
        // Starts the first footer row in column 0, so Total labels the raw per-currency sums to
        // its right.
        cell = new PdfPCell(new Phrase("Total", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(80, 240, 240));
        table.addCell(cell);
        for (int i = 0; i < loadCurrencyIds().size(); i++) {
            cell = new PdfPCell(new Phrase(String.valueOf(getAccountTotal(loadCurrencyIds().get(i))), pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
        }
        // The first two blanks close the first footer row under Total and %. The third starts the
        // second row, filling the label column.
        cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        // Fills columns 1 to n of the second footer row with each account's total in the base
        // unit.
        for (int i = 0; i < loadCurrencyIds().size(); i++) {
            String totalInBase = String.format(Locale.getDefault(),"%.1f", getAccountTotalInBase(loadCurrencyIds().get(i)));
            cell = new PdfPCell(new Phrase(totalInBase, pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBackgroundColor(new BaseColor(240, 240, 240));
            table.addCell(cell);
        }
        // The grand total lands in the Total column. For the example totals 30.0 and 10.0 it
        // prints 40.0.
        String sum = String.format(Locale.getDefault(),"%.1f", getTotalExpense());
        cell = new PdfPCell(new Phrase(sum, pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);

        // Closes the second footer row under the % column.
        cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        // This cell starts the third footer row and labels the account shares that follow.
        cell = new PdfPCell(new Phrase("%", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        // A new formatter is built for each column, with the same two-decimal percent format as
        // the category rows.
        for (int i = 0; i < loadCurrencyIds().size(); i++) {
            NumberFormat pctFormatter = NumberFormat.getPercentInstance();
            pctFormatter.setMinimumFractionDigits(2);
            String pct;
            pct = pctFormatter.format(getAccountPercentage(loadCurrencyIds().get(i)));
            cell = new PdfPCell(new Phrase(pct, pdfFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(240, 240, 240));
            table.addCell(cell);
        }
        cell = new PdfPCell(new Phrase("", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);
        // The final row ends with a fixed 100% label in the % column rather than a computed sum of
        // the shares.
        cell = new PdfPCell(new Phrase("100%", pdfFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBackgroundColor(new BaseColor(240, 240, 240));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onDBFileSelected( String fileName) {
        selectedDbFile = fileName;
        if(selectedDbFile != null) {
            restoreDatabase(selectedDbFile);
            if(travelTransactionsFragment.isVisible()) {
                // Detaching and attaching in two commits destroys and rebuilds the visible
                // fragment's view, so its list reloads from the restored file.
                getSupportFragmentManager().beginTransaction().detach(travelTransactionsFragment).commit();
                getSupportFragmentManager().beginTransaction().attach(travelTransactionsFragment).commit();                    getSupportActionBar().setTitle(getString(R.string.transactions_list));
                navigationView.getMenu().getItem(1).setChecked(true);
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, travelTransactionsFragment).commit();
                getSupportActionBar().setTitle(getString(R.string.transactions_list));
                navigationView.getMenu().getItem(1).setChecked(true);
            }
        }
    }

    @Override
    public void colorChanged(int color) {
        // Stores the colour in a separate preferences file. The visible fragment is then detached
        // and attached in one transaction, which rebuilds its view so anything read while building
        // the view is read again.
        SharedPreferences preferences = getSharedPreferences("PREFERICONCOLOR", MODE_PRIVATE);
        preferences.edit().putInt("ICONCOLOR", color).apply();
        Fragment currentFragment = getVisibleFragment();
        FragmentTransaction fragTransaction   = getSupportFragmentManager().beginTransaction();
        fragTransaction.detach(currentFragment);
        fragTransaction.attach(currentFragment);
        fragTransaction.commit();
    }

    /**
     * Returns the first fragment in the manager's list that is visible, or null when none is.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Shows a non-cancellable progress dialog on the main thread, writes the report on a worker
     * thread, then dismisses the dialog and opens the file back on the main thread. The context
     * held here is this activity, used to build the dialog.
     */
    private class ExportPdfTask extends AsyncTask<String, String, Void> {
        ProgressDialog progressDialog;

        private Context context;

        ExportPdfTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            // This is the only step that runs off the main thread. Everything writePdfReport
            // reads, such as selectedTravelId and pdfFont, was set on the main thread before
            // execute.
            writePdfReport(params[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(MainActivity.this.getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.this.getResources().getString(R.string.write_pdf_file));
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // pdfFile exists only when this write succeeded; a failed write deletes it.
            if (pdfFile.exists()) {
                // The file is handed first to the share chooser and then to a viewer; the dialog
                // is dismissed only after both have been started.
                sharePdf(pdfFile);
                viewPdf(pdfFile);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
