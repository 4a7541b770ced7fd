/*
 * Drives the Spunky earbuds' screens under Robolectric against simulated earbuds and an in-process
 * API server: scanning, the Bluetooth-off and failed screens, the device screen's pages, device
 * info and the two-ear firmware update. Time is simulated: idle and until advance the main
 * looper's clock, while await (from FaqActivityTest) waits on conditions that depend on real work.
 * open records each controller; follow consumes the intent a screen started, closes or stops that
 * screen and opens the target, so a test moves along a chain of screens. start sets the server's
 * base URL and log directory as system properties, and stop clears them and closes every screen it
 * opened. Several tests step the looper one task at a time to stop at an exact moment in the
 * connection sequence.
 */
package com.renletra.tronsmart.ui.activity.earphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.ble.bleservice.GAIAGATTBLEService;
import com.renletra.tronsmart.ble.fastble.BleManager;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleFailedSpunkyActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleSpunkyActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleUnEnableSpunkyActivity;
import com.renletra.tronsmart.ui.activity.update.UpdateOTAActivity;
import com.renletra.tronsmart.ui.fragment.earphone.spunky.HomeSpunkyFragment;
import com.renletra.tronsmart.ui.fragment.earphone.spunky.SettingSpunkyFragment;
import com.renletra.tronsmart.widget.dialog.DeviceInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import devices.SpunkyEarbuds;

import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.earphone.AirScreensTest.recreatePages;
import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Spunky earbuds' jobs, each from its scan screen with the earbuds' stand-in (devices.SpunkyEarbuds) in reach. */
@RunWith(RobolectricTestRunner.class)
public class SpunkyScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in opening order; follow and stop look screens up here by their activity.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * A new earbuds object for each test; tests change its fields before and during a connection.
     */
    private final SpunkyEarbuds earbuds = new SpunkyEarbuds();
    private ApiServer server;
    private Path logs;

    @Before
    public void start() throws Exception {
        // A fresh log directory for each test, so log() starts empty.
        logs = Files.createTempDirectory("logs");
        System.setProperty("api.logs", logs.toString());
        // Port 0 lets the server pick a free port; base() reports the address it bound.
        server = ApiServer.start(0);
        System.setProperty("api.base", server.base());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : opened) { // closed as the system would, so none scans on
            // The state is read once, and each transition runs only from a state that allows it; a
            // paused screen, for example, is only stopped and destroyed.
            Lifecycle.State state = ((FragmentActivity) screen.get()).getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (state != Lifecycle.State.DESTROYED) screen.destroy();
        }
        // The scanner is a singleton that outlives the screens, so any scan still running is
        // cancelled before the next test.
        BleManager.getInstance().cancelScan();
        server.stop();
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    private static void idle(double seconds) {
        // The main looper's clock moves forward and every task due by then runs; 0.1 s becomes 100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Idles in simulated seconds until done, for at most the given seconds. */
    private static void until(int seconds, BooleanSupplier done) {
        // seconds × 10 steps of 0.1 s, so until(60, …) runs at most 600 steps, and the check after
        // the loop fails with the time limit.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) idle(0.1);
        assertTrue("not reached in " + seconds + " s", done.getAsBoolean());
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Opens the screen the given one started; the given one is closed if it finished, else it goes under. */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity from, Class<? extends Activity> expected) throws Exception {
        // Consumes the intent, so a later call sees only the next screen started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        for (ActivityController<?> screen : opened) {
            if (screen.get() == from) {
                // A finishing screen is destroyed; one that stays is stopped, as when another
                // screen covers it.
                if (from.isFinishing()) screen.pause().stop().destroy();
                else screen.pause().stop();
            }
        }
        // The class comes from the started intent, which the assertion above has already checked.
        return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    private EarphoneSpunkyActivity connect() throws Exception {
        Activity scan = open(ScanBleSpunkyActivity.class, new Intent());
        // One second lets the scan find the earbuds and start the device screen; the next second
        // lets the device screen's pages load.
        idle(1);
        Activity device = follow(scan, EarphoneSpunkyActivity.class);
        idle(1);
        return (EarphoneSpunkyActivity) device;
    }

    private static View view(FragmentActivity screen, Class<? extends Fragment> page, int id) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.requireView().findViewById(id);
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the API stand-in recorded in that log. */
    private String log(String name) {
        try {
            File file = logs.resolve(name + ".log").toFile();
            // A missing log reads as empty, so awaits on it keep polling until the server writes
            // the file.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The state-change broadcast is sent along with the adapter flag, for screens that wait on
        // Bluetooth coming on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's OK; its listener runs from the main looper. */
    private static void confirm() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tenth of a second lets the button's listener run from the looper before the test
        // goes on.
        idle(0.1);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The toolbar's device-info icon, checked to be shown. */
    private static View infoIcon(EarphoneSpunkyActivity device) {
        ImageView icon = view(device, HomeSpunkyFragment.class, R.id.toolbar).findViewById(R.id.iv_right);
        assertTrue("the info icon is shown", icon.isShown());
        assertEquals(R.drawable.ic_more, shadowOf(icon.getDrawable()).getCreatedFromResId());
        return icon;
    }

    private Dialog deviceInfo(EarphoneSpunkyActivity device) throws Exception {
        // Remembering the previous dialog stops an earlier DeviceInfoDialog from satisfying the
        // wait.
        Dialog before = ShadowDialog.getLatestDialog();
        infoIcon(device).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DeviceInfoDialog && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void findAndConnectOpensTheDeviceScreenAndReportsTheLink() throws Exception {
        earbuds.inReach();
        connect();
        await(() -> log("LinkLog").contains("Spunky"));
        assertTrue(log("LinkLog"), log("LinkLog").contains("\"state\":1"));
    }

    @Test
    public void bluetoothOffScreenConnectsOnceBluetoothIsOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        earbuds.inReach();
        Activity off = follow(open(ScanBleSpunkyActivity.class, new Intent()), ScanBleUnEnableSpunkyActivity.class);
        idle(1);
        bluetoothOn();
        idle(1);
        follow(off, EarphoneSpunkyActivity.class);
    }

    @Test
    public void failedScreenConnectsOnceTheEarbudsComeInReach() throws Exception {
        Activity scan = open(ScanBleSpunkyActivity.class, new Intent());
        idle(11);
        Activity failed = follow(scan, ScanBleFailedSpunkyActivity.class);
        earbuds.inReach();
        idle(11);
        follow(failed, EarphoneSpunkyActivity.class);
    }

    @Test
    public void deviceScreenSavesTheEarbudsShowsTabsForBothEarsAndLeavesOnALostLink() throws Exception {
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        // The saved device record must contain the earbuds' id string; the home drawer then shows
        // the Spunky entry.
        assertTrue(prefs().getString("key_ble_device", ""), prefs().getString("key_ble_device", "").contains("3020AA00025B1122"));
        HomeActivity home = (HomeActivity) open(HomeActivity.class, new Intent());
        NavigationView drawer = home.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, drawer.getHeaderView(0).findViewById(R.id.ll_spunky).getVisibility());

        assertEquals(View.VISIBLE, device.findViewById(R.id.tab_layout).getVisibility());
        // With the status set here, whose third argument is false, the tab bar hides while the
        // right panel and the info icon stay visible; setting it back to true with 70 brings the
        // tabs back.
        earbuds.setStatus(true, 80, false, 0);
        idle(1);
        assertEquals(View.GONE, device.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, view(device, HomeSpunkyFragment.class, R.id.ll_right).findViewById(R.id.iv_right).getVisibility());
        infoIcon(device);
        earbuds.setStatus(true, 80, true, 70);
        idle(1);
        assertEquals(View.VISIBLE, device.findViewById(R.id.tab_layout).getVisibility());

        earbuds.outOfReach();
        idle(1);
        // A lost link shows a toast and then starts the failed screen.
        assertEquals(app.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
        follow(device, ScanBleFailedSpunkyActivity.class);
    }

    @Test
    public void eachEarShowsItsBatteryRedAtTwentyFiveAndATapRefreshesOnlyThatEar() throws Exception {
        earbuds.left.battery = 25;
        earbuds.right.battery = 26;
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        ProgressBar left = device.findViewById(R.id.progress_left), right = device.findViewById(R.id.progress_right);
        assertEquals(25, left.getProgress());
        // 25 shows red and 26 green, so 25 is the highest level still drawn red.
        assertEquals(R.drawable.progress_battery_red, shadowOf(left.getProgressDrawable()).getCreatedFromResId());
        assertEquals(26, right.getProgress());
        assertEquals(R.drawable.progress_battery_green, shadowOf(right.getProgressDrawable()).getCreatedFromResId());

        earbuds.left.battery = 60;
        earbuds.right.battery = 70;
        // Tapping the right panel refreshes only the right bar: it shows 70 while the left still
        // shows 25, although the left now reports 60.
        device.findViewById(R.id.ll_right).performClick();
        idle(1);
        assertEquals(70, right.getProgress());
        assertEquals(25, left.getProgress());
    }

    @Test
    public void deviceInfoShowsTheFirmwareVersionAndItsThreeChoices() throws Exception {
        earbuds.right.version = 22;
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        Dialog info = deviceInfo(device);
        // A right-ear version of 22 shows as "2.2".
        assertEquals(app.getString(R.string.version, "2.2"), ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        info.findViewById(R.id.ll_update).performClick();
        Intent ota = shadowOf(device).getNextStartedActivity();
        assertEquals(UpdateOTAActivity.class.getName(), ota.getComponent().getClassName());
        // The update intent carries each ear's version and address separately, and the server's
        // info with version 2.5.
        assertEquals(23, ota.getIntExtra("versionL", 0));
        assertEquals(22, ota.getIntExtra("versionR", 0));
        assertEquals("00025B112201", ota.getStringExtra("macL"));
        assertEquals("00025B112202", ota.getStringExtra("macR"));
        assertTrue(ota.getStringExtra("info").contains("2.5"));

        // Each call opens a new dialog from the toolbar, because the previous choice dismissed the
        // last one.
        deviceInfo(device).findViewById(R.id.ll_manual).performClick();
        Intent manual = shadowOf(device).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(com.renletra.tronsmart.http.UserManualKt.getUserManual(), manual.getStringExtra("url"));

        deviceInfo(device).findViewById(R.id.ll_switch).performClick();
        follow(device, HomeActivity.class);
    }

    @Test
    public void equalizerShowsTheEarbudsPresetWritesAChoiceAndRefusesWithOneEar() throws Exception {
        earbuds.eq = 3;
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        ((ViewPager) device.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(1);
        // The earbuds' preset 3 shows as deep bass selected; choosing HiFi writes 5 and moves the
        // highlight.
        assertEquals(R.drawable.ic_deep_bass_select, resId(device.findViewById(R.id.rl_deep)));
        device.findViewById(R.id.rl_hifi).performClick();
        idle(1);
        assertEquals(5, earbuds.eq);
        assertEquals(R.drawable.ic_hifi_select, resId(device.findViewById(R.id.rl_hifi)));
        assertEquals(R.drawable.ic_deep_bass, resId(device.findViewById(R.id.rl_deep)));

        // With the status set here, an equalizer change is refused with a toast, and the earbuds'
        // value stays 5.
        earbuds.setStatus(true, 80, false, 0);
        idle(1);
        device.findViewById(R.id.rl_rock).performClick();
        idle(1);
        assertEquals(5, earbuds.eq);
        assertEquals(app.getString(R.string.connect_disable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchKeysAreShownReassignedWithTheVolumeRuleDisabledResetAndThePanelCloses() throws Exception {
        // The first index is the ear (0 left, 1 right) and the second the gesture (0 double tap, 1
        // hold), as the labels checked below show.
        earbuds.keyAction[1][1] = 3;
        earbuds.keyEnabled[0][1] = false;
        earbuds.keyEnabled[1][0] = false;
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        ((ViewPager) device.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle(1);
        assertEquals(app.getString(R.string.previous), text(device, R.id.tv_hold_r));
        assertEquals(app.getString(R.string.disable), text(device, R.id.tv_hold_l));
        assertEquals(app.getString(R.string.next), text(device, R.id.tv_double_l));

        view(device, SettingSpunkyFragment.class, R.id.ll_double_l).performClick();
        // Giving the left double tap volume up writes 5 to it and 6, the opposite step, to the
        // right double tap, which stays disabled.
        view(device, SettingSpunkyFragment.class, R.id.ll_volume_up).performClick();
        idle(1);
        assertEquals(5, earbuds.keyAction[0][0]);
        assertEquals("the other ear's double tap takes the opposite step", 6, earbuds.keyAction[1][0]);
        assertFalse("and stays disabled", earbuds.keyEnabled[1][0]);
        // The enable row on the open panel turns off the left double tap.
        view(device, SettingSpunkyFragment.class, R.id.ll_enable).performClick();
        idle(1);
        assertFalse(earbuds.keyEnabled[0][0]);
        // Back closes the selection panel first, and the screen does not finish.
        device.onBackPressed();
        assertEquals(View.GONE, view(device, SettingSpunkyFragment.class, R.id.sv_select).getVisibility());
        assertFalse(device.isFinishing());

        // After the reset is confirmed, the actions become 2, 4, 1, 4 and both left gestures are
        // enabled again.
        view(device, SettingSpunkyFragment.class, R.id.btn_connect).performClick();
        confirm();
        idle(1);
        assertEquals(List.of(2, 4, 1, 4), List.of(earbuds.keyAction[0][0], earbuds.keyAction[0][1], earbuds.keyAction[1][0], earbuds.keyAction[1][1]));
        assertTrue(earbuds.keyEnabled[0][0] && earbuds.keyEnabled[0][1]);
    }

    @Test
    public void pagesTakeANewViewAndAnswersWhileTheirViewIsGoneAreDropped() throws Exception {
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        ViewPager pager = device.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        idle(1);
        // A key action and an equalizer choice are written, and recreatePages takes the pages'
        // views away while the answers arrive.
        view(device, SettingSpunkyFragment.class, R.id.ll_double_l).performClick();
        view(device, SettingSpunkyFragment.class, R.id.ll_previous).performClick();
        pager.setCurrentItem(1);
        device.findViewById(R.id.rl_hifi).performClick();
        recreatePages(device, () -> idle(1)); // the writes are answered while the pages have no view
        // The writes still reached the earbuds (3 for previous, 5 for HiFi); the battery tap
        // afterwards shows that the new views get updates.
        assertEquals(List.of(3, 5), List.of(earbuds.keyAction[0][0], earbuds.eq));
        earbuds.left.battery = 60;
        device.findViewById(R.id.ll_left).performClick();
        idle(1);
        assertEquals(60, ((ProgressBar) device.findViewById(R.id.progress_left)).getProgress());
    }

    /** The update screen from the device-info dialog, with the firmware downloaded from the API stand-in. */
    private UpdateOTAActivity downloaded(EarphoneSpunkyActivity device) throws Exception {
        deviceInfo(device).findViewById(R.id.ll_update).performClick();
        UpdateOTAActivity ota = (UpdateOTAActivity) follow(device, UpdateOTAActivity.class);
        idle(1);
        // A file downloaded before leaves the button on "installation", so the download step runs
        // only otherwise.
        if (!text(ota, R.id.btn_update).equals(app.getString(R.string.installation))) {
            assertEquals(app.getString(R.string.download), text(ota, R.id.btn_update));
            ota.findViewById(R.id.cl_update).performClick();
            await(() -> text(ota, R.id.btn_update).equals(app.getString(R.string.installation)));
        }
        return ota;
    }

    @Test
    public void firmwareDownloadShowsTheServersVersionNotesAndSizeThenOffersInstallation() throws Exception {
        earbuds.inReach();
        UpdateOTAActivity ota = downloaded(connect());
        assertEquals(app.getString(R.string.version_, "2.5"), text(ota, R.id.tv_version));
        assertEquals("Better battery reading.", text(ota, R.id.tv_msg));
        // The size must contain at least one digit, whatever its unit or format.
        assertTrue(text(ota, R.id.tv_size), text(ota, R.id.tv_size).matches(".*\\d.*"));
    }

    @Test
    public void updateScreenWithTheServerDownShowsTheErrorAndATapOnDownloadDoesNothing() throws Exception {
        // The server is stopped before connecting, so the update screen cannot load its info.
        server.stop();
        earbuds.inReach();
        EarphoneSpunkyActivity device = connect();
        deviceInfo(device).findViewById(R.id.ll_update).performClick();
        UpdateOTAActivity ota = (UpdateOTAActivity) follow(device, UpdateOTAActivity.class);
        idle(1);
        assertEquals(View.VISIBLE, ota.findViewById(R.id.ll_net_error).getVisibility());
        View download = ota.findViewById(R.id.cl_update);
        // The tap goes through real touch events at the view's centre, so the whole touch path
        // runs and not just the click listener.
        int[] at = new int[2];
        download.getLocationInWindow(at);
        float x = at[0] + download.getWidth() / 2f, y = at[1] + download.getHeight() / 2f;
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.currentThread().getUncaughtExceptionHandler();
        // Exceptions that reach the thread's uncaught handler are collected instead of ending the
        // test; the finally block puts the system handler back.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            long now = SystemClock.uptimeMillis();
            ota.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            ota.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle(1);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(system);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void installUpgradesOneEarThenTheOtherAndReportsSuccess() throws Exception {
        earbuds.inReach();
        UpdateOTAActivity ota = downloaded(connect());
        ota.findViewById(R.id.cl_update).performClick();
        ProgressBar progress = ota.findViewById(R.id.progress);
        // The first ear reaching 25 leaves the bar at 50; a sum of 48 means the other ear is still
        // at 48 − 25 = 23.
        until(60, () -> earbuds.left.version == 25 || earbuds.right.version == 25);
        assertEquals(50, progress.getProgress());
        assertEquals(48, earbuds.left.version + earbuds.right.version);
        // The second ear's upgrade runs within the next 120 simulated seconds and ends on the
        // success dialog.
        until(120, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.upgrande_success), message(latestAlert()));
        assertEquals(100, progress.getProgress());
        assertEquals(25, earbuds.left.version);
        assertEquals(25, earbuds.right.version);
        // The OTA log records version 2.5 with state 1 once the update has succeeded.
        await(() -> log("OTALog").contains("2.5"));
        assertTrue(log("OTALog"), log("OTALog").contains("\"state\":1"));
        confirm();
        follow(ota, HomeActivity.class);
    }

    @Test
    public void leavingTheUpdateScreenAsItLinksTheSecondEarLeavesNoReconnectBehind() throws Exception {
        earbuds.inReach();
        UpdateOTAActivity ota = downloaded(connect());
        ota.findViewById(R.id.cl_update).performClick();
        until(60, () -> earbuds.left.version == 25 || earbuds.right.version == 25);
        // The first ear's address; the loop below runs tasks one at a time, at most 100000, until
        // the service has moved on to the other ear.
        String first = ota.getMService().getDevice().getAddress();
        for (int i = 0; i < 100000 && first.equals(ota.getMService().getDevice().getAddress()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the link to the other ear, its 10 s timeout armed
        }
        for (ActivityController<?> screen : opened) if (screen.get() == ota) screen.pause().stop().destroy();
        // Eleven seconds passes the 10 s timeout; the test passes if nothing fails while it fires.
        idle(11); // the timeout would reconnect through the closed screen's service, which it no longer has
    }

    @Test
    public void installNeedsBothEarsAboveFifty() throws Exception {
        // A left ear at exactly 50 is refused, so each ear must be above 50.
        earbuds.left.battery = 50;
        earbuds.inReach();
        UpdateOTAActivity ota = downloaded(connect());
        ota.findViewById(R.id.cl_update).performClick();
        idle(1);
        assertEquals(app.getString(R.string.battery_error), message(latestAlert()));
        confirm();
        assertTrue(ota.isFinishing());
        // After the refusal the screen finishes, and the left ear never entered update mode.
        assertFalse(earbuds.left.otaMode);
    }

    @Test
    public void installReportsAStepTheEarbudsRefuse() throws Exception {
        earbuds.left.flashSize = earbuds.right.flashSize = 10; // the image does not fit
        earbuds.inReach();
        UpdateOTAActivity ota = downloaded(connect());
        ota.findViewById(R.id.cl_update).performClick();
        idle(5);
        assertEquals(app.getString(R.string.upgrande_failure), message(latestAlert()));
        // 46 is two less than the 48 seen after one ear reached 25, so neither ear was upgraded.
        assertEquals(46, earbuds.left.version + earbuds.right.version);
        // The OTA log records the failure as state 0.
        await(() -> log("OTALog").contains("\"state\":0"));
        confirm();
        follow(ota, HomeActivity.class);
    }

    @Test
    public void scanScreenReachesTheFailedScreenWhenTheServiceNeverBinds() throws Exception {
        // The service can never bind, so after 51 seconds the scan gives up and starts the failed
        // screen.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GAIAGATTBLEService.class));
        earbuds.inReach();
        Activity scan = open(ScanBleSpunkyActivity.class, new Intent());
        idle(51);
        follow(scan, ScanBleFailedSpunkyActivity.class);
    }

    @Test
    public void bluetoothOffScreenScansAgainAndConnectsAfterItsConnectionAttemptsFail() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        earbuds.inReach();
        Activity off = follow(open(ScanBleSpunkyActivity.class, new Intent()), ScanBleUnEnableSpunkyActivity.class);
        bluetoothOn();
        // Runs single tasks, at most 1000, until the matched address is saved, so the earbuds
        // leave exactly after the match.
        for (int i = 0; i < 1000 && app.getSharedPreferences("GaiaControlPreferences", 0).getString("Device Bluetooth address", null) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the match
        }
        earbuds.outOfReach(); // found, then gone before the link is up
        // Sixty seconds lets the connection attempts run out; with the earbuds back, the screen
        // scans again and connects within 20 s.
        idle(60);
        earbuds.inReach();
        idle(20);
        follow(off, EarphoneSpunkyActivity.class);
    }

    @Test
    public void failedAndBluetoothOffScreensLeftDuringTheirReconnectsScanAndConnectNoMore() throws Exception {
        SharedPreferences saved = app.getSharedPreferences("GaiaControlPreferences", 0);
        for (Class<? extends Activity> type : Arrays.asList(ScanBleFailedSpunkyActivity.class, ScanBleUnEnableSpunkyActivity.class)) {
            // Cleared so that the loop below waits for this screen's own match and not the
            // previous one's.
            saved.edit().clear().commit();
            Activity screen = open(type, new Intent());
            earbuds.inReach(); // found by the screen's next scan
            for (int i = 0; i < 1000 && saved.getString("Device Bluetooth address", null) == null; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask(); // up to the match
            }
            earbuds.outOfReach(); // found, then gone before the link is up
            idle(45); // four reconnects; the fifth retry would scan again
            // The screen just opened is the last controller in opened, and it is destroyed after
            // finishing.
            screen.finish();
            opened.get(opened.size() - 1).pause().stop().destroy();
            earbuds.inReach();
            idle(20);
            // After leaving, the screen must not start anything, even with the earbuds in reach
            // for 20 s.
            assertNull(type.getSimpleName(), shadowOf(screen).getNextStartedActivity());
            earbuds.outOfReach();
        }
    }
}
