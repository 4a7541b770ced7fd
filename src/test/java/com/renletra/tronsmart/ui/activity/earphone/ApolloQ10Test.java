/*
 * Drives the Apollo Q10 screens under Robolectric against a Q10Earbuds object and a local
 * ApiServer logging to a temporary directory. Tests pass through the scan screen to the device
 * screen, then act on its home, equalizer and keys pages, reading the earbuds' fields and the
 * views back. runUntil polls a condition while idling the main looper in 100 ms steps, with a
 * floor of ten real seconds, because answers come from threads outside the looper. next also
 * destroys a screen that finished after starting another, and stop waits for Q10Manager's instance
 * to drop its connection after the earbuds leave reach.
 */
package com.renletra.tronsmart.ui.activity.earphone;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ble.devicemanager.Q10Manager;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloQ10Activity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleFailedApolloQ10Activity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleUnEnableApolloQ10Activity;
import com.renletra.tronsmart.ui.fragment.earphone.apollo_q10.EqualizerFragment2;
import com.renletra.tronsmart.ui.fragment.earphone.apollo_q10.HomeApolloQ10Fragment;
import com.renletra.tronsmart.ui.fragment.earphone.spunky.SettingApolloQ10Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import devices.Q10Earbuds;

import static com.renletra.tronsmart.ui.activity.HomeActivityTest.serve;
import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.earphone.AirScreensTest.recreatePages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Apollo Q10 jobs from its scan screen, with the Q10 stand-in answering over the serial link. */
@RunWith(RobolectricTestRunner.class)
public class ApolloQ10Test {
    /**
     * Made with each test instance, so each test starts from the Q10Earbuds object's own initial
     * fields.
     */
    private final Q10Earbuds q10 = new Q10Earbuds();
    /**
     * Every controller built through open; a screen destroyed by next stays in the list, which is
     * why stop checks isDestroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ApiServer server;
    private Path logs;

    @Before
    public void start() throws Exception {
        // Bluetooth LE is declared and the adapter enabled;
        // failedAndBluetoothOffScreensConnectOnceTheEarbudsAreInReach switches it off for its
        // second half.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new log directory per test, so the LinkLog.log read later holds only this test's
        // report.
        logs = Files.createTempDirectory("logs");
        System.setProperty("api.logs", logs.toString());
        server = serve(null, null);
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<?> screen : screens) {
            // Screens that next already destroyed are skipped so no controller is taken through
            // destroy twice.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // The earbuds leave reach, then the wait below lasts until Q10Manager's instance no longer
        // reports a connection.
        q10.outOfReach();
        runUntil(2000, () -> !Q10Manager.Companion.getInstance().getConnectionState());
        server.stop();
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    /**
     * Idles the app in 100 ms steps until done or the time is up, giving the earbuds' and the app's
     * link threads real time to answer (at least 10 s of it: a thread's first run in the sandbox is slow, the more so on a busy machine).
     */
    private static boolean runUntil(long ms, BooleanSupplier done) throws InterruptedException {
        // The real-time floor is fixed at 10 s regardless of ms; false is returned only when both
        // the simulated time and that floor are used up.
        long end = System.currentTimeMillis() + 10_000;
        // done is checked before every step, so a condition already true returns at once without
        // idling.
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            // Example: runUntil(1000, never) advances 1000 ms in ten steps, then keeps polling
            // every 5 ms of real time until ten real seconds have passed.
            if (t >= ms && System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
            // Past the limit, the looper is idled for 0 ms, which runs only tasks already due and
            // no longer moves the simulated clock.
            ShadowLooper.idleMainLooper(t < ms ? 100 : 0, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    private static void run(long ms) throws InterruptedException {
        // Time goes in whole 100 ms steps rounded up, so run(50) still advances 100 ms and
        // run(1500) fifteen steps.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screen the given one starts within the time, or null; the given one destroyed if it finished, as on Android. */
    private Intent next(Activity from, long ms) throws InterruptedException {
        // A one-element array, because the lambda can only assign into an effectively final
        // holder, not to a local variable.
        Intent[] next = {null};
        runUntil(ms, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        for (ActivityController<?> screen : screens) {
            // The given screen is destroyed here only if it is finishing, the way the system would
            // destroy it after it starts another.
            if (screen.get() == from && from.isFinishing()) screen.pause().stop().destroy();
        }
        return next[0];
    }

    private static void assertOpens(Class<?> expected, Intent next) {
        // Both sides become class names or null, so a null expected asserts nothing was started.
        assertEquals(expected == null ? null : expected.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** From the scan screen to the device screen, its first requests answered. */
    private EarphoneApolloQ10Activity connect() throws InterruptedException {
        q10.inReach();
        // The scan screen gets 3000 simulated ms to find the earbuds, which are already in reach.
        Intent next = next(open(ScanBleApolloQ10Activity.class, new Intent()), 3000);
        assertOpens(EarphoneApolloQ10Activity.class, next);
        EarphoneApolloQ10Activity device = open(EarphoneApolloQ10Activity.class, next);
        // 1500 simulated ms for the device screen's first requests to be answered.
        run(1500);
        return device;
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type, int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private static int background(View root, int id) {
        // Resource id the background drawable was made from, for comparison with R.drawable
        // values.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void connectsAtTheNextAttemptOnceInReachReportsTheLinkAndGoesStraightOnWhileLinked() throws Exception {
        Activity scan = open(ScanBleApolloQ10Activity.class, new Intent());
        // A second with the earbuds out of reach, so the connection comes from a later attempt.
        run(1000);
        q10.inReach();
        assertOpens(EarphoneApolloQ10Activity.class, next(scan, 12000));
        Path log = logs.resolve("LinkLog.log");
        // The link report is awaited until the log file is no longer empty, then read whole.
        assertTrue(runUntil(3000, () -> log.toFile().length() > 0));
        String report = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("\"productionName\":\"ApolloQ10A\"") && report.contains("\"state\":1"));
        // A new scan screen, while the link is up, starts the device screen straight from setup
        // without any idling.
        assertOpens(EarphoneApolloQ10Activity.class, shadowOf(open(ScanBleApolloQ10Activity.class, new Intent())).getNextStartedActivity());
    }

    @Test
    public void failedAndBluetoothOffScreensConnectOnceTheEarbudsAreInReach() throws Exception {
        Activity failed = open(ScanBleFailedApolloQ10Activity.class, new Intent());
        run(1000);
        q10.inReach();
        assertOpens(EarphoneApolloQ10Activity.class, next(failed, 16000));
        // The link is closed from the app's side and the earbuds must see it drop before Bluetooth
        // is turned off.
        Q10Manager.Companion.getInstance().stopConnection();
        assertTrue(runUntil(2000, () -> !q10.isLinked()));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity off = open(ScanBleUnEnableApolloQ10Activity.class, new Intent());
        // Sixteen simulated seconds with the adapter off and the earbuds in reach; the adapter is
        // then enabled without any lifecycle change to the screen.
        run(16000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertOpens(EarphoneApolloQ10Activity.class, next(off, 16000));
    }

    @Test
    public void deviceScreenIsSavedWhereHomeOpensItAndClosesWithAToastWhenTheLinkIsLost() throws Exception {
        EarphoneApolloQ10Activity device = connect();
        // The saved devices entry carries status 2.
        assertTrue(prefs().getString("key_ble_device", "").contains("\"status\":2"));
        HomeActivity home = open(HomeActivity.class, new Intent());
        // The home screen's navigation header shows a Q10 row once the device is saved, and a tap
        // on it leads to the Q10 scan screen.
        View saved = ((NavigationView) home.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.ll_apollo_q10);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        assertOpens(ScanBleApolloQ10Activity.class, shadowOf(home).getNextStartedActivity());
        ((ViewPager) home.findViewById(R.id.vp_content)).setCurrentItem(2);
        home.findViewById(R.id.btn_connect).performClick();
        assertOpens(ScanBleApolloQ10Activity.class, shadowOf(home).getNextStartedActivity());

        q10.outOfReach();
        // Losing the link finishes the device screen within three seconds and shows the disconnect
        // toast.
        assertTrue(runUntil(3000, device::isFinishing));
        assertEquals(string(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homePageShowsBatteryAndNoiseModeAskedAgainAndSetsEachNoiseMode() throws Exception {
        // Battery 7 is expected to show 80 with the green drawable, and battery 1 to show 20 with
        // the red one.
        q10.battery = 7;
        q10.ancMode = 1;
        EarphoneApolloQ10Activity device = connect();
        View home = page(device, HomeApolloQ10Fragment.class, 0);
        ProgressBar battery = home.findViewById(R.id.progress_battery);
        // The text color of the highlighted noise mode.
        int chosen = device.getResources().getColor(R.color.blue_341f87);
        assertTrue(runUntil(1000, () -> battery.getProgress() == 80));
        assertEquals(R.drawable.progress_battery_green, shadowOf(battery.getProgressDrawable()).getCreatedFromResId());
        assertEquals(chosen, color(home, R.id.tv_ambient));
        q10.battery = 1;
        // Only the earbuds' value changes here, so reaching 20 within 4000 ms shows the page asks
        // for the battery again.
        assertTrue(runUntil(4000, () -> battery.getProgress() == 20));
        assertEquals(R.drawable.progress_battery_red, shadowOf(battery.getProgressDrawable()).getCreatedFromResId());

        // Each row holds a button, its label and the ancMode the earbuds must hold after the tap:
        // 0, 1 and 2.
        int[][] modes = {{R.id.ll_anc_on, R.id.tv_anc_on, 0}, {R.id.ll_ambient, R.id.tv_ambient, 1}, {R.id.ll_anc_off, R.id.tv_anc_off, 2}};
        for (int[] mode : modes) {
            home.findViewById(mode[0]).performClick();
            assertTrue(runUntil(1000, () -> color(home, mode[1]) == chosen));
            assertEquals(mode[2], q10.ancMode);
        }
    }

    @Test
    public void homePageTakesANewViewWithItsToolbarAndAnswersWhileItsViewIsGoneAreDropped() throws Exception {
        EarphoneApolloQ10Activity device = connect();
        // Three simulated seconds are run while the pages are rebuilt, then the card icon and a
        // noise button are checked on the new view.
        recreatePages(device, () -> run(3000)); // the page's second round of requests is answered meanwhile
        View home = page(device, HomeApolloQ10Fragment.class, 0);
        home.findViewById(R.id.iv_right).performClick();
        // The toolbar on the rebuilt view still opens the device card.
        assertTrue(runUntil(1000, () -> ShadowDialog.getLatestDialog() != null));
        int chosen = device.getResources().getColor(R.color.blue_341f87);
        home.findViewById(R.id.ll_anc_off).performClick();
        assertTrue(runUntil(1000, () -> color(home, R.id.tv_anc_off) == chosen));
    }

    @Test
    public void deviceCardShowsTheVersionOpensTheManualAndDisconnects() throws Exception {
        q10.inReach();
        // The device screen is built without connect's 1500 ms wait, so the card is tapped before
        // any answer arrives.
        Intent next = next(open(ScanBleApolloQ10Activity.class, new Intent()), 3000);
        EarphoneApolloQ10Activity device = open(EarphoneApolloQ10Activity.class, next);
        View home = page(device, HomeApolloQ10Fragment.class, 0);
        // tapped before the earbuds told their version: the card waits for it
        home.findViewById(R.id.iv_right).performClick();
        assertTrue(runUntil(1000, () -> ShadowDialog.getLatestDialog() != null));
        Dialog card = ShadowDialog.getLatestDialog();
        // The card's version line is expected to be the R.string.version format filled with the
        // earbuds' version once it arrives.
        assertEquals(device.getString(R.string.version, q10.version), text(card.getWindow().getDecorView(), R.id.tv_version));
        card.findViewById(R.id.ll_manual).performClick();
        // The manual row starts the help screen at once, with a url extra.
        Intent manual = shadowOf(device).getNextStartedActivity();
        assertOpens(HelpActivity.class, manual);
        assertTrue(manual.hasExtra("url"));

        home.findViewById(R.id.iv_right).performClick();
        // A second card; its switch row finishes the device screen and the earbuds end up
        // unlinked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_switch).performClick();
        assertTrue(runUntil(2000, device::isFinishing));
        assertTrue(runUntil(1000, () -> !q10.isLinked()));
    }

    @Test
    public void equalizerPageShowsThePresetAndSetsAChoice() throws Exception {
        // Preset 3 lights the 3D choice; choosing hi-fi sets preset 4 and unlights 3D.
        q10.eqMode = 3;
        EarphoneApolloQ10Activity device = connect();
        View eq = page(device, EqualizerFragment2.class, 1);
        assertTrue(runUntil(1000, () -> background(eq, R.id.rl_3d) == R.drawable.ic_3d_select));
        eq.findViewById(R.id.rl_hifi).performClick();
        assertTrue(runUntil(1000, () -> background(eq, R.id.rl_hifi) == R.drawable.ic_hifi_select));
        assertEquals(4, q10.eqMode);
        assertEquals(R.drawable.ic_3d, background(eq, R.id.rl_3d));
    }

    @Test
    public void keysPageShowsReassignsSwitchesOffResetsAndBackClosesThePanelFirst() throws Exception {
        // The tests below show the first two characters follow the double-left row: choosing
        // volume up changes them from 01 to 05.
        q10.keys = "01010302";
        EarphoneApolloQ10Activity device = connect();
        View keys = page(device, SettingApolloQ10Fragment.class, 2);
        assertTrue(runUntil(1000, () -> text(keys, R.id.tv_hold_l).equals(string(R.string.previous))));
        assertEquals(string(R.string.play_pause), text(keys, R.id.tv_double_l));
        View panel = keys.findViewById(R.id.sv_select);

        keys.findViewById(R.id.ll_double_l).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back with the panel open closes only the panel and keeps the screen running.
        device.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(device.isFinishing());

        keys.findViewById(R.id.ll_double_l).performClick();
        keys.findViewById(R.id.ll_volume_up).performClick();
        assertTrue(runUntil(1000, () -> text(keys, R.id.tv_double_l).equals(string(R.string.volume_up))));
        assertEquals("05010302", q10.keys);
        keys.findViewById(R.id.ll_double_l).performClick();
        // The enable row switches the key off, writing 00 into its place; a second tap brings back
        // 05, the action held before.
        keys.findViewById(R.id.ll_enable).performClick();
        assertTrue(runUntil(1000, () -> text(keys, R.id.tv_double_l).equals(string(R.string.disable))));
        assertEquals("00010302", q10.keys);
        keys.findViewById(R.id.ll_double_l).performClick();
        keys.findViewById(R.id.ll_enable).performClick(); // back on: the last action returns
        assertTrue(runUntil(1000, () -> "05010302".equals(q10.keys)));

        // The reset button asks for confirmation; its positive button restores
        // Q10Earbuds.DEFAULT_KEYS, shown as play/pause on double left.
        keys.findViewById(R.id.btn_connect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(1000, () -> text(keys, R.id.tv_double_l).equals(string(R.string.play_pause))));
        assertEquals(Q10Earbuds.DEFAULT_KEYS, q10.keys);

        keys.findViewById(R.id.ll_hold_r).performClick();
        // The panel's background closes it; back with the panel already closed then finishes the
        // device screen.
        keys.findViewById(R.id.ll_bg).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        device.onBackPressed();
        assertTrue(device.isFinishing());
    }
}
