/*
 * Exercises the category list and its editor activity: adding and editing categories, keeping
 * unsaved edits across pause and recreation, and deleting selected categories together with their
 * transactions. The list lives in a kept controller, main, so backToList can pause and resume it,
 * as happens when the editor returns. The editor is built from the intent the list started for a
 * result. Positions and ids refer to the eight categories seeded on first run, ids 1 to 8 in list
 * order, so position 3 is id 4 (Food).
 */
package com.minotor.travelexpense2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CategoryTest extends AppTest {

    /**
     * Set by categoryList; backToList needs it, so each test calls categoryList first.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void addsAndEditsCategoriesWithTheirIcons() {
        MainActivity activity = categoryList();

        activity.findViewById(R.id.fab_new).performClick();
        CategoryEditor editor = editor(activity);
        editor.saveButton.performClick(); // no name yet: nothing is saved
        // With the name empty, the save keeps the editor open.
        assertFalse(editor.isFinishing());
        editor.categoryField.setText("Museum");
        chooseIcon(editor, 4);
        editor.saveButton.performClick();
        idle();
        assertEquals(editor.getString(R.string.saved), snackbar(editor));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor returns the new row's id as an extra. The default of -1 matches no row, so a
        // missing extra fails the query check below.
        long museum = shadowOf(editor).getResultIntent().getLongExtra("newCategoryId", -1);
        // The icon id and the name are joined with '|' so one string checks both; the icon id
        // equals the picker position chosen, 4.
        assertEquals(Arrays.asList("4|Museum"), query("SELECT icon_id || '|' || category FROM categorytable WHERE _id = ?", String.valueOf(museum)));

        backToList();
        tap(activity.findViewById(R.id.recycler_view), 3); // the seeded Food
        editor = editor(activity);
        assertEquals(activity.getString(R.string.food), editor.categoryField.getText().toString());
        editor.categoryField.setText("Meals");
        chooseIcon(editor, 6);
        editor.saveButton.performClick();
        idle();
        assertEquals(editor.getString(R.string.updated), snackbar(editor));
        assertEquals(Arrays.asList("6|Meals"), query("SELECT icon_id || '|' || category FROM categorytable WHERE _id = 4"));

        backToList();
        List<View> cards = rows(activity.findViewById(R.id.recycler_view));
        // The eight seeded categories plus Museum make nine cards, with Museum last at position 8.
        assertEquals(9, cards.size());
        // Picker positions 6 and 4 give these drawables; the list shows the icon each category
        // stores.
        assertCard(cards.get(3), "Meals", R.drawable.ic_cat_others);
        assertCard(cards.get(8), "Museum", R.drawable.ic_cat_entrancefee);
    }

    @Test
    public void leavingOrRotatingTheEditorKeepsUnsavedEditsAndSavesNothing() {
        MainActivity activity = categoryList();
        tap(activity.findViewById(R.id.recycler_view), 3); // the seeded Food
        ActivityController<CategoryEditor> editor = editorController(activity);
        editor.get().categoryField.setText("Meals");
        chooseIcon(editor.get(), 6);
        // A pause and resume followed by recreate stand in for leaving the editor and rotating it.
        editor.pause().resume();
        editor.recreate();

        assertEquals("Meals", editor.get().categoryField.getText().toString());
        assertEquals(R.drawable.ic_cat_others, shadowOf(editor.get().selectedIcon.getDrawable()).getCreatedFromResId());
        assertFalse(editor.get().isFinishing());
        // Nothing reaches the database without a save, so the seeded name stays.
        assertEquals(Arrays.asList("Food"), query("SELECT category FROM categorytable WHERE _id = 4"));
    }

    @Test
    public void deletesTheSelectedCategoriesWithTheirTransactions() {
        MainActivity activity = categoryList();
        // Food (4) gets two rows; Transportation (2) and category 7 get one each.
        for (long category : new long[] {2, 4, 4, 7}) {
            transaction(1, 1, category, "2024/05/01", 9.0, "Lunch");
        }

        // The long press starts selection on Transportation, so the next tap adds Food to it
        // instead of opening the editor.
        longPress(activity.findViewById(R.id.recycler_view), 1); // Transportation
        tap(activity.findViewById(R.id.recycler_view), 3); // Food
        activity.findViewById(R.id.action_delete).performClick();
        confirm();

        // Ids 2 and 4 are removed and the other six remain.
        assertEquals(Arrays.asList("1", "3", "5", "6", "7", "8"), query("SELECT _id FROM categorytable ORDER BY _id"));
        // Both Food rows and the Transportation row are deleted with their categories; only
        // category 7's row is left.
        assertEquals(Arrays.asList("7"), query("SELECT category_id FROM transactionstable"));
        List<View> cards = rows(activity.findViewById(R.id.recycler_view));
        assertEquals(6, cards.size());
        // With Transportation gone, position 1 now holds Hotel (id 3).
        assertEquals(activity.getString(R.string.hotel), texts(cards.get(1)).get(0));
    }

    @Test
    public void deletingWithNothingSelectedSaysNoItemsSelected() {
        MainActivity activity = categoryList();

        // A long press and then a tap on the same card select it and then deselect it, leaving
        // nothing selected.
        longPress(activity.findViewById(R.id.recycler_view), 2);
        tap(activity.findViewById(R.id.recycler_view), 2);
        activity.findViewById(R.id.action_delete).performClick();
        idle();

        assertEquals(activity.getString(R.string.no_items_selected), snackbar(activity));
        // All eight seeded categories remain.
        assertEquals(8, query("SELECT _id FROM categorytable").size());
    }

    private MainActivity categoryList() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        drawer(main.get(), R.id.category_list);
        return main.get();
    }

    private void backToList() { // the editor closed
        main.pause().resume();
        idle();
    }

    private static CategoryEditor editor(MainActivity activity) {
        return editorController(activity).get();
    }

    private static ActivityController<CategoryEditor> editorController(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Fails unless the list's last result-expecting start was the editor.
        assertEquals(CategoryEditor.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CategoryEditor.class, intent).setup();
    }

    /** Opens the icon picker from the shown icon and taps the icon at a position in it. */
    private static void chooseIcon(CategoryEditor editor, int position) {
        // The editor ignores taps within a second of the last one (and of boot).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.selectedIcon.performClick();
        idle();
        IconRecyclerViewDialogFragment picker = (IconRecyclerViewDialogFragment) editor.getSupportFragmentManager().findFragmentByTag("ICONPICKER");
        rows(picker.recyclerView).get(position).performClick();
        idle();
        // Choosing an icon must also close the picker.
        assertFalse(picker.isAdded());
    }

    private static void assertCard(View card, String name, int icon) {
        assertEquals(name, texts(card).get(0));
        ImageView image = card.findViewById(R.id.header_image);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
