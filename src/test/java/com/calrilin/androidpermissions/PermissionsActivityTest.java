/*
 * Exercises PermissionsActivity's static bridge from Unity under Robolectric. A request may first
 * show a non-cancelable explanation dialog and only ask the system after its button is pressed.
 * The system's answer is stored under the returned request id, read back by id, and announced to
 * the Unity object named in init. Retry and settings dialogs report their buttons the same way,
 * and the settings button opens the app's details screen and reports again when that screen
 * returns.
 */
package com.calrilin.androidpermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS};

    private Activity game;

    @Before
    public void startUnity() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // init names the Unity object that receives messages, which then read Permissions.Method:
        // id.
        PermissionsActivity.init("Permissions");
    }

    private static String lastUnityMessage() {
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    /**
     * Presses a button on the latest dialog, after checking it cannot be dismissed otherwise, and
     * idles the main looper so the click's work is done.
     */
    private static void click(int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkPermissionsGivesGrantedOrNot() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Results use 0 for granted and 1 for not granted, so CAMERA gives 1 and the granted
        // RECORD_AUDIO gives 0.
        assertArrayEquals(new int[] {1, 0}, PermissionsActivity.checkPermissions(0, new String[] {Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}));
    }

    @Test
    public void requestWithMessageAsksAfterOkAndHandsResultsToUnity() {
        final int id = PermissionsActivity.requestPermissions("Camera", "To take photos", PERMISSIONS);
        assertNull(shadowOf(game).getLastRequestedPermission());
        click(AlertDialog.BUTTON_NEUTRAL);
        final ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(id, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // Between asking and the result, the request is not ready.
        assertFalse(PermissionsActivity.isRequestReady(id));

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        PermissionsActivity.onRequestPermissionsResult(id, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(PermissionsActivity.isRequestReady(id));
        // Granted is 0, denied with a rationale to show is 1, and denied without one is 2, since
        // READ_CONTACTS has no rationale set.
        assertArrayEquals(new int[] {0, 1, 2}, PermissionsActivity.getGrantedResults(id));
        assertArrayEquals(PERMISSIONS, PermissionsActivity.getRequestedPermissions(id));
        assertEquals("Permissions.OnPermissionsResult: " + id, lastUnityMessage());
    }

    @Test
    public void requestWithoutMessageAsksAtOnce() {
        // Without a message the system is asked during the call, with the returned id as the
        // request code.
        final int id = PermissionsActivity.requestPermissions("Camera", null, PERMISSIONS);
        assertEquals(id, shadowOf(game).getLastRequestedPermission().requestCode);
        PermissionsActivity.onRequestPermissionsResult(id, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        // A results array shorter than the permissions leaves the missing entries at 1.
        assertArrayEquals(new int[] {0, 1, 1}, PermissionsActivity.getGrantedResults(id));
    }

    @Test
    public void retryDialogButtonsReachUnity() {
        int id = PermissionsActivity.showRetryDialog("Camera", "Try again?", "Yes", "No");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Permissions.OnDialogPositive: " + id, lastUnityMessage());
        id = PermissionsActivity.showRetryDialog("Camera", "Try again?", "Yes", "No");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Permissions.OnDialogNegative: " + id, lastUnityMessage());
    }

    @Test
    public void settingsDialogOpensSettingsAndItsReturnReachesUnity() {
        int id = PermissionsActivity.showSettingsDialog("Camera", "Open settings?", "Settings", "No");
        click(AlertDialog.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + game.getPackageName(), settings.intent.getDataString());
        // The settings screen is started with request code id + 201, and only that code is
        // expected to report back.
        assertEquals(id + 201, settings.requestCode);
        final int messages = ShadowLog.getLogsForTag("Unity").size();
        PermissionsActivity.onActivityResult(id + 201, Activity.RESULT_CANCELED, null);
        assertEquals("Permissions.OnDialogPositive: " + id, lastUnityMessage());
        PermissionsActivity.onActivityResult(id + 1201, Activity.RESULT_CANCELED, null);
        // A result under id + 1201 sends no message.
        assertEquals(messages + 1, ShadowLog.getLogsForTag("Unity").size());

        id = PermissionsActivity.showSettingsDialog("Camera", "Open settings?", "Settings", "No");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Permissions.OnDialogNegative: " + id, lastUnityMessage());
    }
}
