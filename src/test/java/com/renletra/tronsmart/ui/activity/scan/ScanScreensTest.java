/*
 * Robolectric tests that drive each product's scan screen through shadowed Bluetooth, location and
 * package-manager state. PRODUCTS maps each scan screen (index 0) to its Bluetooth-off screen
 * (index 1) and its failed screen (index 2). follow opens a scan screen, advances the main
 * looper's clock, checks which screen it started and that it finished, then builds that screen
 * from the captured intent. clickSettings presses the shared settings button and reports the
 * action of the intent it started. Every screen is torn down before the next product, because each
 * test loops over all products in one environment.
 */
package com.renletra.tronsmart.ui.activity.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.ble.fastble.BleManager;
import com.renletra.tronsmart.ui.activity.scan.air.*;
import com.renletra.tronsmart.ui.activity.scan.apollo.*;
import com.renletra.tronsmart.ui.activity.scan.spunky.*;
import com.renletra.tronsmart.ui.activity.scan.studio.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each product's scan screen with Bluetooth off, and with Bluetooth on and no device in reach. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    /** Per product: the scan screen, its Bluetooth-off screen, its failed screen. */
    private static final Class<?>[][] PRODUCTS = {
            {ScanBleSpunkyActivity.class, ScanBleUnEnableSpunkyActivity.class, ScanBleFailedSpunkyActivity.class},
            {ScanBleForceActivity.class, ScanBleUnEnableForceActivity.class, ScanBleFailedForceActivity.class},
            {ScanBleApolloActivity.class, ScanBleUnEnableApolloActivity.class, ScanBleFailedApolloActivity.class},
            {ScanBleApolloQ10Activity.class, ScanBleUnEnableApolloQ10Activity.class, ScanBleFailedApolloQ10Activity.class},
            {ScanBleAirActivity.class, ScanBleUnEnableAirActivity.class, ScanBleFailedAirActivity.class},
            {ScanStudioActivity.class, ScanBleUnEnableStudioActivity.class, ScanBleFailedStudioActivity.class},
    };

    /**
     * Shadow state set through this context holds for the whole test method, so it is shared by
     * every loop iteration.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneHasBle() {
        // Runs before every test, so the scan screens always see a phone that reports BLE support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Class<?> type, Intent intent) {
        // The cast is needed because PRODUCTS holds Class<?>. setup() runs the screen through
        // create, start, resume and visible.
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup();
    }

    /** Opens the scan screen, waits past its timeouts and opens the screen it went on to. */
    private static ActivityController<Activity> follow(Class<?>[] product, int to, long seconds) {
        ActivityController<Activity> scan = open(product[0], new Intent());
        // This runs every delayed main-thread post due within the given time. With 0 seconds, only
        // what is already due runs, which is how the Bluetooth-off case must be reached.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Intent next = shadowOf(scan.get()).getNextStartedActivity();
        String name = product[0].getSimpleName();
        // The expected screen is compared by its full class name. The scan screen's simple name is
        // the message, so a failure names the product.
        assertEquals(name, product[to].getName(), next.getComponent().getClassName());
        assertTrue(name, scan.get().isFinishing());
        scan.destroy();
        // The captured intent is reused, so the next screen sees whatever extras the scan screen
        // put in it.
        return open(product[to], next);
    }

    private static String clickSettings(ActivityController<Activity> screen) {
        // The Bluetooth-off and failed screens both use this button id.
        screen.get().findViewById(R.id.btn_settings).performClick();
        return shadowOf(screen.get()).getNextStartedActivity().getAction();
    }

    @Test
    public void bluetoothOffOpensTheBluetoothOffScreenWhoseButtonOpensBluetoothSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        for (Class<?>[] product : PRODUCTS) {
            // follow is given zero seconds, so the off screen must be started without waiting on
            // any timeout.
            ActivityController<Activity> off = follow(product, 1, 0);
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, clickSettings(off));
            off.pause().stop().destroy();
        }
    }

    @Test
    public void noDeviceInReachEndsOnTheFailedScreenWhoseButtonOpensLocationThenBluetoothSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (Class<?>[] product : PRODUCTS) {
            // This is reset in every iteration because the previous product turned location on
            // further down.
            shadowOf(location).setLocationEnabled(false);
            // the longest way there: Apollo Q10's five 12 s connection attempts
            ActivityController<Activity> failed = follow(product, 2, 61);
            failed.get().findViewById(R.id.btn_settings).performClick();
            Intent asked = shadowOf(failed.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.getAction());
            // receiveResult delivers the result to the screen's onActivityResult. It happens after
            // location is enabled, so the same button now has to lead to Bluetooth settings.
            shadowOf(location).setLocationEnabled(true);
            shadowOf(failed.get()).receiveResult(asked, Activity.RESULT_OK, null);
            assertEquals(product[2].getSimpleName(), Settings.ACTION_BLUETOOTH_SETTINGS, clickSettings(failed));
            failed.pause().stop().destroy();
            // This stops the scan on the BleManager instance, so one product's scan is not running
            // when the next product's screen opens.
            BleManager.getInstance().cancelScan();
        }
    }

    @Test
    public void aScanScreenClosedFromItsToolbarWhileItScansOpensNothingAfterwards() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (Class<?>[] product : new Class<?>[][]{PRODUCTS[0], PRODUCTS[1], PRODUCTS[2]}) { // the ones that scan
            ActivityController<Activity> scan = open(product[0], new Intent());
            // The clock moves on 1 s so that the scan is under way before the screen is closed.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            scan.get().findViewById(R.id.iv_left).performClick();
            scan.pause().stop().destroy();
            // Any timeout callback still pending after the close would start a screen within this
            // time, and the assertion below would see it.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            assertNull(product[0].getSimpleName(), shadowOf(scan.get()).getNextStartedActivity());
        }
    }
}
