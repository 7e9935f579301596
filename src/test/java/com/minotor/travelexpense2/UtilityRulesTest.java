/*
 * Robolectric tests for two things. The first is UtilityClass's number check and photo sizing. The
 * second is the travel grid's new-travel button, which hides when the grid scrolls down, reappears
 * when it scrolls back, and does the same for nested scrolls.
 */
package com.minotor.travelexpense2;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilityRulesTest extends AppTest {

    @Test
    public void numberTextAndPhotoSizingRules() throws Exception {
        for (String number : new String[] {"12", "-3.5", "31.9", ".5"}) {
            // A leading minus, or a leading dot with no digits before it, is accepted.
            assertTrue(number, UtilityClass.isStringNumeric(number));
        }
        for (String text : new String[] {null, "", "-", ".", "1.2.3", "12a", "1-2", "N/A"}) {
            // Null, empty text, a lone sign or dot, two dots, letters and a minus inside the
            // number are all rejected.
            assertFalse(text, UtilityClass.isStringNumeric(text));
        }

        // 4000x3200 sampled by 4 gives 1000x800, which is still at least 768 on both sides.
        assertEquals(4, UtilityClass.calculateInSampleSize(768, 768, jpeg(4000, 3200)));
        assertEquals(1, UtilityClass.calculateInSampleSize(768, 768, jpeg(1000, 700)));
        // A file that does not exist gives 1, so no subsampling.
        assertEquals(1, UtilityClass.calculateInSampleSize(768, 768, new File(app.getCacheDir(), "none.jpg").getPath()));

        // 3000x2000 (inSampleSize 2, 768x512) goes through the travel editor in TravelTest.
        Bitmap small = UtilityClass.scaleBitmapAndKeepAspectRatio(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), 768, 768);
        // 100x300 is scaled so its longer side becomes 768: a factor of 2.56, giving 256x768.
        // Smaller images are enlarged.
        assertEquals("256x768", small.getWidth() + "x" + small.getHeight());
    }

    @Test
    public void scrollingTheTravelGridHidesItsFabAndScrollingBackShowsIt() {
        for (int i = 1; i <= 12; i++) {
            // These photo paths are not real files, so the cards load no photos.
            travel("no photo " + i, "Trip " + i);
        }
        MainActivity activity = startApp();
        drawer(activity, R.id.travels);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        FloatingActionButton fab = activity.findViewById(R.id.fab_new);
        assertEquals(View.VISIBLE, fab.getVisibility());

        grid.scrollBy(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This confirms the grid really scrolled, so the hidden button follows from the scroll.
        assertTrue(grid.computeVerticalScrollOffset() > 0);
        assertTrue(fab.getVisibility() != View.VISIBLE);

        grid.scrollBy(0, -300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fab.getVisibility());

        // A drag's nested scroll reaches the button's own layout behaviour, which hides and shows it too.
        nestedScroll(grid, 300);
        assertTrue(fab.getVisibility() != View.VISIBLE);
        nestedScroll(grid, -300);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    /** The nested scroll a drag of the list sends to its parents, without the list itself moving. */
    private static void nestedScroll(RecyclerView list, int dy) {
        list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        // dy is passed as the consumed distance, with nothing unconsumed. The preceding
        // startNestedScroll is what finds a nested-scrolling parent; without it, the dispatch
        // reaches no one.
        list.dispatchNestedScroll(0, dy, 0, 0, null);
        list.stopNestedScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
