/*
 * Checks MFNativeUtils under Robolectric. Opening a URL starts an ACTION_VIEW activity for it. The
 * phone number and device id come from the telephony manager only while the app requests the
 * phone-state permission, and are an empty string otherwise or when the value is null.
 */
package com.calrilin.android.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MFNativeUtilsTest {

    private Activity game;

    @Before
    public void startUnity() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void openURLExternalViewsTheUrl() {
        MFNativeUtils.openURLExternal("https://example.com/news");
        final Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void phoneValuesNeedReadPhoneState() {
        final TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+4912345");
        shadowOf(telephony).setDeviceId("356938035643809");
        // Emptying the requested permissions in the app's package info takes the permission away
        // for the calls below; the saved array is put back afterwards.
        final PackageInfo app = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        final String[] requested = app.requestedPermissions;
        app.requestedPermissions = new String[0];
        assertEquals("", MFNativeUtils.getPhoneNumber());
        assertEquals("", MFNativeUtils.getDeviceId());

        app.requestedPermissions = requested;
        assertEquals("+4912345", MFNativeUtils.getPhoneNumber());
        assertEquals("356938035643809", MFNativeUtils.getDeviceId());

        // A granted permission with no value from the telephony manager still yields an empty
        // string rather than null.
        shadowOf(telephony).setLine1Number(null);
        shadowOf(telephony).setDeviceId(null);
        assertEquals("", MFNativeUtils.getPhoneNumber());
        assertEquals("", MFNativeUtils.getDeviceId());
    }
}
