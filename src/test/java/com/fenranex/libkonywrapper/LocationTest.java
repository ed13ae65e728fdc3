/*
 * Checks the location helpers. isLocationEnabledForApp needs both a granted location permission
 * and at least one enabled provider. checkLocationSettings reports its outcome through the enabled
 * or error callback that it is given. Shadows of LocationManager and the Application set the
 * provider states and permissions.
 */
package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LocationTest extends KonyAppTest {

    @Test
    public void locationNeedsAPermissionAndAProvider() {
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(FenraNexKonyPlugin.isLocationEnabledForApp());
        // Coarse permission alone is enough while the network provider is on.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(FenraNexKonyPlugin.isLocationEnabledForApp());
        // With both providers off, the permission no longer helps and the result is false.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(FenraNexKonyPlugin.isLocationEnabledForApp());
    }

    @Test
    public void aFailedSettingsCheckIsReportedUnlessTheAppModifiesSettings() throws Exception {
        List<Object> enabled = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        // Two checks run, and between them they are expected to produce exactly one error and no
        // success.
        FenraNexKonyPlugin.checkLocationSettings(100, true, recording(enabled), recording(errors));
        FenraNexKonyPlugin.checkLocationSettings(false, recording(enabled), recording(errors));
        // the check completes on the library's own thread, then its listeners run on the main looper
        for (int tries = 0; tries < 200 && errors.isEmpty(); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits another half second so that any second, late callback would also land and be
        // caught by the assertions below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabled.isEmpty());
        assertEquals(Arrays.asList("SETTINGS_RESOLUTION_REQUIRED"), errors);
    }
}
