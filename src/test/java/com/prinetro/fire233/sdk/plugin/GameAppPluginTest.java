/*
 * Calls the App plugin's actions on the JS API object of a started activity and checks their
 * effects. These cover opening a link, finishing the activity, and saving a screenshot to external
 * storage, the media store and the media scanner. The screenshot is tried both with and without
 * the storage permission.
 */
package com.prinetro.fire233.sdk.plugin;

import static com.prinetro.fire233.sdk.GameSDKAndroidTest.jsApi;
import static com.prinetro.fire233.sdk.GameSDKAndroidTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.prinetro.fire233.sdk.GameSDKAndroid;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The App plugin's actions, called on the page's JS API object.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameAppPluginTest {

    @Test
    public void goToUrlWithoutUrlAndBackToApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GameSDKAndroid activity = start();
        // An empty URL starts no activity.
        jsApi(activity).goToUrl("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        jsApi(activity).backToApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotWithStoragePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GameSDKAndroid activity = start();
        // Native graphics mode lets the view draw into a real bitmap, so the saved PNG has bytes.
        jsApi(activity).screenshot();

        // Screenshots go into the "xdgame" folder under external storage, and one call leaves
        // exactly one file.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "xdgame").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);
        // The image is also inserted into the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("账号已截图保存", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + shots[0].getAbsolutePath(), scan.getDataString());
    }

    @Test
    public void screenshotWithoutPermissionDoesNothingUntilItIsGranted() throws Exception {
        GameSDKAndroid activity = start();
        // This test grants no permission, so nothing is written and no toast is shown.
        jsApi(activity).screenshot();
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "xdgame").exists());
        assertNull(ShadowToast.getLatestToast());

        // The grant reaches the activity only through this callback, yet the next screenshot
        // creates the folder, so the activity acts on the result it receives here.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        jsApi(activity).screenshot();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "xdgame").exists());
    }
}
