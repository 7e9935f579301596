/*
 * Robolectric tests that drive the travel list and the travel editor end to end. They open
 * MainActivity and reach the editor through its new-travel button or a card tap, then hand picked
 * or captured photos back as activity results and save. Each test then checks the database rows,
 * the photo file names and pixel sizes, the stored ongoing travel id and the cards shown. The
 * field main keeps the MainActivity controller from the last start(), so a test can pause and
 * resume it later. The stored sizes show each saved photo fitted within 768 pixels with its aspect
 * ratio kept.
 */
package com.minotor.travelexpense2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TravelTest extends AppTest {

    /**
     * Controller of the MainActivity built by start(). It is kept so a test can drive that
     * activity's lifecycle afterwards, as the pause and resume after saving do.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void createsTravelsWithAGalleryPhotoAndACameraPhoto() {
        MainActivity activity = start();

        // Gallery: the photo is picked before a topic is typed, so it is named by the time.
        TravelEditorActivity editor = newTravelEditor(activity);
        // The minute is taken both before and after the pick, and the name pattern below accepts
        // either. This covers a pick that crosses a minute boundary; two more digits follow the
        // minute in the name.
        String before = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        editor.imagePathView.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The editor starts the gallery pick with request code 11 and the camera with 22.
        assertEquals(11, pick.requestCode);
        // Robolectric does not run the picker, so the result is handed back by hand, with the
        // gallery URI as its data.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(7, 3000, 2000)));
        String after = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        Bitmap shown = ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
        assertFalse(shown.isRecycled()); // the picked bitmap is shown, not the scaled copy
        // The shown bitmap is 3000 wide, as the size hint gives, although the stored file is only
        // 768x512.
        assertEquals(3000, shown.getWidth());
        String name = new File(editor.imagePath).getName();
        assertTrue(name, name.matches("Photo_(" + before + "|" + after + ")\\d\\d\\.jpg"));
        save(editor, "Rome", R.string.saved);

        // Camera: the topic is typed first, so it names the photo.
        editor = newTravelEditor(activity);
        editor.topicField.setText("Tokyo");
        editor.fabCamera.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(22, camera.requestCode);
        // A camera result carries its bitmap in the "data" extra; here that bitmap is 1024x2048.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1024, 2048, Bitmap.Config.ARGB_8888)));
        save(editor, "Tokyo", R.string.saved);

        assertEquals(Arrays.asList("Rome", "Tokyo"), query("SELECT topic FROM traveltable ORDER BY _id"));
        List<String> paths = query("SELECT image_path FROM traveltable ORDER BY _id");
        // 3000x2000 fitted to 768 wide keeps the 3:2 ratio, giving 768x512.
        assertSize(paths.get(0), 768, 512);
        // The camera photo is named from the topic plus a 14-digit timestamp, unlike the gallery
        // photo, which was picked before any topic was typed.
        assertTrue(new File(paths.get(1)).getName().matches("Photo_Tokyo_\\d{14}\\.jpg"));
        // 1024x2048 fitted to 768 high keeps the 1:2 ratio, giving 384x768.
        assertSize(paths.get(1), 384, 768);
        // The test expects the last saved travel, Tokyo, to be recorded as the ongoing travel.
        assertEquals(query("SELECT _id FROM traveltable WHERE topic = 'Tokyo'").get(0), String.valueOf(ongoingTravelId()));

        main.pause().resume(); // back from the editor
        idle();
        List<View> cards = rows(activity.findViewById(R.id.recycler_view));
        assertEquals(2, cards.size());
        // Cards are ordered by topic descending, so Tokyo comes first even though Rome was saved
        // first.
        assertEquals("Tokyo", texts(cards.get(0)).get(0));
        assertEquals("Rome", texts(cards.get(1)).get(0));
    }

    @Test
    public void travelsWhoseTopicsBeginAlikeKeepTheirOwnPhotos() throws Exception {
        MainActivity activity = start();
        // Both topics share their first twelve characters, "Summer in Ro", which is as much of a
        // topic as a photo name holds. Only the timestamps tell the two files apart, which is why
        // a second passes between the captures.
        for (String topic : new String[] {"Summer in Rome", "Summer in Romania"}) {
            TravelEditorActivity editor = newTravelEditor(activity);
            editor.topicField.setText(topic);
            editor.fabCamera.performClick();
            // The bitmap is 100 pixels wide per topic character (1400 and 1700), so each stored
            // size shows which capture a file came from.
            shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(topic.length() * 100, 768, Bitmap.Config.ARGB_8888)));
            save(editor, topic, R.string.saved);
            Thread.sleep(1000); // a user takes the next photo a while later
        }
        List<String> paths = query("SELECT image_path FROM traveltable ORDER BY _id");
        // 1400x768 fitted to 768 wide: 768*768/1400 = 421.3, stored as 421.
        assertSize(paths.get(0), 768, 421);
        // 1700x768 fitted to 768 wide: 768*768/1700 = 346.9, stored as 347. So the second travel
        // holds its own photo, not the first one's.
        assertSize(paths.get(1), 768, 347);
    }

    @Test
    public void saveWithoutAPhotoSaysNoTopic() {
        TravelEditorActivity editor = newTravelEditor(start());
        editor.topicField.setText("Rome");
        editor.findViewById(R.id.fab_save).performClick();
        idle();

        // With a topic typed but no photo chosen, the editor reports R.string.no_topic, stores
        // nothing and stays open.
        assertEquals(editor.getString(R.string.no_topic), snackbar(editor));
        assertTrue(query("SELECT _id FROM traveltable").isEmpty());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void tappingACardEditsItsTopicAndPhoto() throws Exception {
        // Both travels are stored directly, without the editor, before the list is opened.
        travel("Berlin", 800, 600);
        long paris = travel("Paris", 3000, 2000);
        MainActivity activity = travelList();

        assertEquals("Paris", texts(rows(activity.findViewById(R.id.recycler_view)).get(0)).get(0)); // topics descending
        tap(activity.findViewById(R.id.recycler_view), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the intent that the card tap started, so the editor is built
        // from that intent to check what it loads.
        TravelEditorActivity editor = Robolectric.buildActivity(TravelEditorActivity.class, intent).setup().get();
        assertEquals("Paris", editor.topicField.getText().toString());
        // The stored photo is shown decoded at half size (inSampleSize 2 for 3000x2000 at 768).
        Bitmap shown = ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
        assertEquals("1500x1000", shown.getWidth() + "x" + shown.getHeight());

        // Clicking the shown photo starts a new pick. The topic changes before the result arrives,
        // so the new file name uses the edited topic.
        editor.imageView.performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        editor.topicField.setText("Paris and Lyon");
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(8, 1000, 3000)));
        save(editor, "Paris and Lyon", R.string.updated);

        assertEquals(Arrays.asList("Berlin", "Paris and Lyon"), query("SELECT topic FROM traveltable ORDER BY _id"));
        String path = query("SELECT image_path FROM traveltable WHERE _id = ?", String.valueOf(paris)).get(0);
        // Only the first twelve characters of "Paris and Lyon" appear in the file name.
        assertTrue(new File(path).getName().matches("Photo_Paris and Ly_\\d{14}\\.jpg"));
        // 1000x3000 fitted to 768 high: 1000*768/3000 = 256, giving 256x768.
        assertSize(path, 256, 768);
        // Editing keeps the same row id, and the test expects that travel to remain the ongoing
        // one.
        assertEquals(paris, ongoingTravelId());
    }

    @Test
    public void deletesTheSelectedTravelsWithTheirPhotosAndTransactions() throws Exception {
        long athens = travel("Athens", 600, 400);
        long berlin = travel("Berlin", 600, 400);
        long cairo = travel("Cairo", 600, 400);
        List<String> photos = query("SELECT image_path FROM traveltable ORDER BY _id");
        // Cairo gets two transactions, so deleting it must remove more than one transaction row.
        for (long travel : new long[] {athens, berlin, cairo, cairo}) {
            transaction(travel, 1, 1, "2024/05/01", 12.5, "Taxi");
        }
        MainActivity activity = travelList();

        longPress(activity.findViewById(R.id.recycler_view), 0); // Cairo, Berlin, Athens
        // Row 2 is Athens. Once the long press has started a selection, this tap adds Athens to
        // it.
        tap(activity.findViewById(R.id.recycler_view), 2);
        activity.findViewById(R.id.action_delete).performClick();
        confirm();

        // Only Berlin is left in both tables. Photos 0 and 2 (Athens and Cairo, in insertion
        // order) are deleted, while Berlin's photo remains.
        assertEquals(Arrays.asList(String.valueOf(berlin)), query("SELECT _id FROM traveltable"));
        assertEquals(Arrays.asList(String.valueOf(berlin)), query("SELECT travel_id FROM transactionstable"));
        assertFalse(new File(photos.get(0)).exists());
        assertTrue(new File(photos.get(1)).exists());
        assertFalse(new File(photos.get(2)).exists());
        // The test expects Berlin, the only travel left, to be the ongoing one.
        assertEquals(berlin, ongoingTravelId());
        List<View> cards = rows(activity.findViewById(R.id.recycler_view));
        assertEquals(1, cards.size());
        assertEquals("Berlin", texts(cards.get(0)).get(0));
    }

    @Test
    public void deletingWithNothingSelectedSaysNoItemsSelected() throws Exception {
        travel("Athens", 600, 400);
        travel("Berlin", 600, 400);
        MainActivity activity = travelList();

        longPressBelowRows(activity.findViewById(R.id.recycler_view)); // on no card: no selection starts
        // No selection has started, so the delete action is not in the view tree.
        assertNull(activity.findViewById(R.id.action_delete));
        longPress(activity.findViewById(R.id.recycler_view), 0);
        tap(activity.findViewById(R.id.recycler_view), 0); // unselects it again
        // The delete action stays available with nothing selected, and clicking it answers with a
        // snackbar instead of deleting.
        activity.findViewById(R.id.action_delete).performClick();
        idle();

        assertEquals(activity.getString(R.string.no_items_selected), snackbar(activity));
        assertEquals(2, query("SELECT _id FROM traveltable").size());
    }

    @Test
    public void aCardWhosePhotoIsGoneKeepsTheFrameWhenItsRowHadAPhotoLoading() throws Exception {
        // Topics descending: four cards with photos, six whose photo file is gone, two with photos.
        for (int i = 0; i < 12; i++) {
            // Zero padding makes the topic order follow i. In descending order, positions 0-3 are
            // Trip 11 to 08 with photos, 4-9 are Trip 07 to 02 with a missing file, and 10-11 are
            // Trip 01 and 00 with photos.
            String topic = String.format(Locale.US, "Trip %02d", i);
            if (i < 2 || i > 7) {
                travel(topic, 600, 400);
            } else {
                // The path names a cache file that is never written, so this card's photo cannot
                // load.
                travel(new File(app.getCacheDir(), "gone.jpg").getPath(), topic);
            }
        }
        RecyclerView grid = travelList().findViewById(R.id.recycler_view);
        // Scrolled to the end while the first cards' photos still load, so their rows are reused.
        for (int i = 0; i < 12; i++) {
            // Twelve steps of 150 px, 1800 px in all, are made with no idling in between.
            grid.scrollBy(0, 150);
        }

        // Picasso delivers the photos loaded meanwhile; the last card's comes last.
        ImageView lastPhoto = grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.thumbnail);
        // Each round waits up to 10 ms of real time plus 100 ms of looper time, so background
        // loads can finish and post their results. The loop stops early once the last visible
        // thumbnail holds a bitmap, and gives up after 500 rounds.
        for (int round = 0; round < 500 && !(lastPhoto.getDrawable() instanceof BitmapDrawable); round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Four cards fit on screen at the end: positions 8 to 11.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            // Cards 8 and 9 show the frame, cards 10 and 11 their photo.
            Drawable shown = ((ImageView) card.findViewById(R.id.thumbnail)).getDrawable();
            // Positions 8 and 9 (Trip 03 and 02) have no photo file. Their reused rows must not
            // keep a bitmap that was loading for an earlier card.
            assertEquals(grid.getChildAdapterPosition(card) > 9, shown instanceof BitmapDrawable);
        }
    }

    private MainActivity start() {
        // setup() runs create, start, resume and visible in order.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private MainActivity travelList() {
        MainActivity activity = start();
        drawer(activity, R.id.travels);
        return activity;
    }

    private TravelEditorActivity newTravelEditor(MainActivity activity) {
        activity.findViewById(R.id.fab_new).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent is checked to target the editor before the editor is built from it.
        assertEquals(TravelEditorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TravelEditorActivity.class, intent).setup().get();
    }

    private static void save(TravelEditorActivity editor, String topic, int message) {
        editor.topicField.setText(topic);
        editor.findViewById(R.id.fab_save).performClick();
        idle();
        assertEquals(editor.getString(message), snackbar(editor));
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
    }

    private long ongoingTravelId() {
        // Mode 0 is MODE_PRIVATE; -1 is returned when no ongoing travel id is stored.
        return app.getSharedPreferences("TRAVELEXPENSE2_INFO", 0).getLong("OngoingTravelId", -1);
    }

    /** A gallery image as the picker hands it back; Robolectric's MediaStore serves it at this size. */
    private static Uri galleryImage(int id, int width, int height) {
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        return uri;
    }

    /** Stores a travel with a JPEG photo of that size, as the editor leaves one. */
    private long travel(String topic, int width, int height) throws Exception {
        return travel(jpeg(width, height), topic);
    }

    private static void assertSize(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated, and outWidth and outHeight hold the
        // file's stored size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Both sizes are compared as one "WxH" string, so a failure shows both numbers.
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }
}
