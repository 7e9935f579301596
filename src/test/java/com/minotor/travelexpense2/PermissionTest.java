/*
 * Checks how the app asks for external storage access at start and how it answers each kind of
 * reply. Both tests deny the two permissions before startApp() so the launch must request them. A
 * refusal the system would still prompt for is requested again with a snackbar hint. A later grant
 * creates the pdf and photo folders under the external files directory. A refusal with no
 * rationale shows the same hint but is not requested again.
 */
package com.minotor.travelexpense2;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends AppTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void startAsksForStorageAndAGrantMakesThePdfAndPhotoFolders() {
        // Denying first makes the launch issue a request instead of finding the permissions
        // already held.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = startApp();
        // Both folders sit under a package-named subfolder of getExternalFilesDir(null), so the
        // test can see whether the app created them.
        File pdf = new File(activity.getExternalFilesDir(null), "com.minotor.travelexpense2/pdf");
        File photo = new File(activity.getExternalFilesDir(null), "com.minotor.travelexpense2/photo");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertFalse(pdf.exists() || photo.exists());

        // A refusal the system still prompts for asks again, with a hint.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Write is refused and read granted, so a single refusal is enough for the app to ask
        // again.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(activity.getString(R.string.permission_request), snackbar(activity));
        // A new request object, not the first one, proves the app asked again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // The grant is set before the reply so that any permission check the app makes while
        // creating the folders passes.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(pdf.isDirectory() && photo.isDirectory());
    }

    @Test
    public void aPermanentRefusalIsNotAskedAgain() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = startApp();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The system answers a request at once with a refusal, as after "don't ask again".
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // The rationale flag is left unset, so the same request object stays the last one and no
        // new prompt was issued.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_request), snackbar(activity));
    }
}
