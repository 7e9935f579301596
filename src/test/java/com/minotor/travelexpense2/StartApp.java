/*
 * Produces pictures of the app rather than asserting anything. The test grants both storage
 * permissions, then starts the process from RatesStandIn.start before the activity. The finally
 * block destroys that process even when building or drawing throws. save lays out a view at the
 * display's pixel size and encodes it to a PNG file.
 */
package com.minotor.travelexpense2;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches MainActivity in Robolectric as a device would, with the
 * storage permission granted as a user grants it and the rates stand-in running, and saves
 * pictures of the first screen and of the opened drawer under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The handle is kept so the finally block can end the process when the test ends.
        Process rates = RatesStandIn.start(app, null);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs pending main-looper work so the first screen is set up before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            save(activity.getWindow().getDecorView(), "target/start-screen.png");
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // The drawer was opened with animation off (the false argument), so one idle settles
            // it before the second picture.
            shadowOf(Looper.getMainLooper()).idle();
            save(activity.getWindow().getDecorView(), "target/start-drawer.png");
        } finally {
            rates.destroy();
        }
    }

    private static void save(View view, String path) throws Exception {
        // Width and height come from the display metrics. With w360dp-h640dp at xhdpi, a density
        // of 2.0, the bitmap is 720 by 1280 pixels.
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs and the layout call below give the decor view the display's full size
        // before it draws into the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is relative, so it resolves against the working directory of the test run; the
        // absolute form shows where the file went.
        System.out.println("Saved " + new File(path).getAbsolutePath());
    }
}
