package com.fenranex.libkonywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.konylabs.vm.Function;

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
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(FenraNexKonyPlugin.isLocationEnabledForApp());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(FenraNexKonyPlugin.isLocationEnabledForApp());
    }

    private static Function recording(String name, List<String> calls) {
        return args -> {
            calls.add(name + " " + Arrays.toString(args));
            return null;
        };
    }

    @Test
    public void aFailedSettingsCheckIsReportedUnlessTheAppModifiesSettings() throws Exception {
        List<String> calls = new ArrayList<>();
        Function enabled = recording("enabled", calls);
        Function error = recording("error", calls);
        FenraNexKonyPlugin.checkLocationSettings(100, true, enabled, error);
        FenraNexKonyPlugin.checkLocationSettings(false, enabled, error);
        // the check completes on the library's own thread, then its listeners run on the main looper
        for (int tries = 0; tries < 200 && calls.isEmpty(); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error [SETTINGS_RESOLUTION_REQUIRED]"), calls);
    }
}
