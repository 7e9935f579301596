/*
 * Runs TransactionEditor as the travel list's fab_new starts it. openNewTransaction starts the app
 * with Tokyo ongoing, taps fab_new, and builds the editor from the intent that the tap recorded.
 * It keeps the controller so a test can recreate the activity. save types a description and an
 * amount, then taps save. started and returnFrom check a child editor launched for a result and
 * deliver that result back. The tests cover refused input, a recreate, the category spinner's
 * tinted icons, and an account and category created from the editor.
 */
package com.minotor.travelexpense2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The transaction editor as the travel transactions list's fab_new opens it. */
public class TransactionEditorTest extends AppTest {

    private long tokyo;
    /**
     * Kept so a test can recreate the same editor and then fetch the new instance from it.
     */
    private ActivityController<TransactionEditor> controller;

    private TransactionEditor openNewTransaction() {
        MainActivity activity = startApp();
        tokyo = travel("Tokyo");
        ongoing(tokyo);
        drawer(activity, R.id.travel_transactions);
        ViewPager pager = activity.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        page.getView().findViewById(R.id.fab_new).performClick();
        // getNextStartedActivityForResult removes the recorded start, so this is the intent from
        // the fab click.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(TransactionEditor.class, intent).setup();
        return controller.get();
    }

    private static void save(TransactionEditor editor, String description, String amount) {
        editor.descriptionEdit.setText(description);
        editor.amountEdit.setText(amount);
        editor.saveButton.performClick();
        idle();
    }

    @Test
    public void emptyDescriptionOrZeroAmountIsRefused() {
        TransactionEditor editor = openNewTransaction();
        // An empty description is refused with no_description even when the amount is valid.
        save(editor, "", "12");
        assertEquals(editor.getString(R.string.no_description), snackbar(editor));
        save(editor, "Lunch", "0");
        assertEquals(editor.getString(R.string.no_amount), snackbar(editor));
        // An empty amount gets the same no_amount refusal as "0".
        save(editor, "Lunch", "");
        assertEquals(editor.getString(R.string.no_amount), snackbar(editor));
        // After three refused saves the editor is still open and no row has been written.
        assertFalse(editor.isFinishing());
        assertEquals(Arrays.asList("0"), query("SELECT COUNT(*) FROM transactionstable"));
    }

    @Test
    public void rotatingTheEditorSavesNothingAndKeepsWhatWasTyped() {
        TransactionEditor editor = openNewTransaction();
        editor.descriptionEdit.setText("Lunch");
        editor.amountEdit.setText("12");
        // Month 4 is May, because DatePicker months start at 0. dateView is a static field, so a
        // new DatePickerFragment can set it without being shown.
        new TransactionEditor.DatePickerFragment().onDateSet(null, 2024, 4, 1);
        // recreate destroys and rebuilds the activity; get must be called again to reach the new
        // instance.
        controller.recreate();
        editor = controller.get();

        assertFalse(editor.isFinishing());
        assertEquals(Arrays.asList("0"), query("SELECT COUNT(*) FROM transactionstable"));
        // The typed text and the picked date survive the recreate, and nothing was saved along the
        // way.
        assertEquals("Lunch|12|2024/05/01", editor.descriptionEdit.getText() + "|" + editor.amountEdit.getText() + "|" + TransactionEditor.dateView.getText());
        editor.saveButton.performClick();
        // The amount is stored as the real 12.0, and travel_id is the ongoing Tokyo.
        assertEquals(Arrays.asList(tokyo + "|2024/05/01|12.0|Lunch"), query("SELECT travel_id || '|' || dated || '|' || amount || '|' || description FROM transactionstable"));
    }

    @Test
    public void categorySpinnerShowsTheCategoriesWithTintedIcons() {
        // commit writes ICONCOLOR before the editor starts, so the color is in place when the
        // spinner builds its rows.
        app.getSharedPreferences("PREFERICONCOLOR", Context.MODE_PRIVATE).edit().putInt("ICONCOLOR", 0xFF2E7D32).commit();
        TransactionEditor editor = openNewTransaction();
        assertEquals(8, editor.categorySpinner.getAdapter().getCount());
        editor.categorySpinner.setSelection(3);
        View decor = editor.getWindow().getDecorView();
        // The explicit measure and layout at 1080 by 1920 lay the spinner out, so it has a
        // selected view to read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        View shown = editor.categorySpinner.getSelectedView();
        assertEquals(Arrays.asList("Food"), texts(shown));
        ImageView icon = shown.findViewById(R.id.header_image);
        assertEquals(R.drawable.ic_cat_food, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The tint is read by reflection from the drawable's mVectorState and its mTint field.
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(icon.getDrawable(), "mVectorState"), "mTint");
        assertEquals(0xFF2E7D32, tint.getDefaultColor());
    }

    /** The editor that a create button started, with the request code it was started for. */
    private static ShadowActivity.IntentForResult started(TransactionEditor editor, Class<?> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The account button is expected to use request code 11 and the category button 22.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Hands a finished editor's result back and waits out the editor's reselect delay. */
    private static void returnFrom(TransactionEditor editor, ShadowActivity.IntentForResult started, Activity child) {
        shadowOf(editor).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Advances the main looper by 600 ms, so work posted with a delay up to that point runs
        // before the spinner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void accountAndCategoryMadeFromTheEditorComeBackSelected() {
        TransactionEditor editor = openNewTransaction();

        editor.newAccountButton.performClick();
        ShadowActivity.IntentForResult started = started(editor, AccountEditor.class, 11);
        // The child editor is built from the started intent, so it sees the same extras the
        // transaction editor sent.
        AccountEditor accountEditor = Robolectric.buildActivity(AccountEditor.class, started.intent).setup().get();
        ((EditText) accountEditor.findViewById(R.id.currency)).setText("EUR");
        ((EditText) accountEditor.findViewById(R.id.exchange_rate)).setText("0.92");
        accountEditor.findViewById(R.id.fab_save).performClick();
        returnFrom(editor, started, accountEditor);
        // The new EUR account comes back as the selected account without the test touching the
        // spinner.
        assertEquals("EUR", ((AccountItem) editor.accountSpinner.getSelectedItem()).getCurrency());

        editor.newCategoryButton.performClick();
        started = started(editor, CategoryEditor.class, 22);
        CategoryEditor categoryEditor = Robolectric.buildActivity(CategoryEditor.class, started.intent).setup().get();
        ((EditText) categoryEditor.findViewById(R.id.category)).setText("Museum");
        categoryEditor.findViewById(R.id.fab_save).performClick();
        returnFrom(editor, started, categoryEditor);
        assertEquals("Museum", ((CategoryItem) editor.categorySpinner.getSelectedItem()).getCategory());

        // The save uses the returned selections; the join below confirms the stored ids point to
        // EUR and Museum.
        save(editor, "Louvre", "17");
        assertEquals(Arrays.asList(tokyo + "|EUR|Museum|17.0"), query("SELECT t.travel_id || '|' || a.currency || '|' || c.category || '|' || t.amount"
                + " FROM transactionstable t JOIN accountstable a ON a._id = t.account_id JOIN categorytable c ON c._id = t.category_id"));
    }
}
