/*
 * Runs the Apollo Air screens end to end under Robolectric: the scan screens, the device screen
 * with its home, equaliser and key pages, the device-info dialog and the firmware update. They run
 * against an AirEarbuds object and an ApiServer returned by serve. Replies arrive off the main
 * thread, so every wait goes through until, which alternates short sleeps with idling the main
 * looper and fails after a fixed number of rounds. Screens are opened through open and closed
 * through close, so closeAll can tear down whatever is left. follow moves from one screen to the
 * next the way the app does and requires the old one to finish. Each test starts with Bluetooth on
 * and a fresh log directory and server, and ends with the earbuds out of reach.
 */
package com.renletra.tronsmart.ui.activity.earphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.ble.gaia.GaiaBleController;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.air.ScanBleAirActivity;
import com.renletra.tronsmart.ui.activity.scan.air.ScanBleFailedAirActivity;
import com.renletra.tronsmart.ui.activity.scan.air.ScanBleUnEnableAirActivity;
import com.renletra.tronsmart.ui.activity.update.UpdateOTAApolloAirActivity;
import com.renletra.tronsmart.ui.fragment.earphone.air.EqualizerAirFragment;
import com.renletra.tronsmart.ui.fragment.earphone.air.HomeAirFragment;
import com.renletra.tronsmart.ui.fragment.earphone.air.SettingAirFragmentNew;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import devices.AirEarbuds;

import static com.renletra.tronsmart.ui.activity.HomeActivityTest.serve;
import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Apollo Air screens from ScanBleAirActivity on, with the Air stand-in (GAIA over RFCOMM) in reach. */
@RunWith(RobolectricTestRunner.class)
public class AirScreensTest {
    /**
     * Every activity still open, keyed by instance, with the controller that drives its lifecycle.
     * close removes the entry, so each activity may be closed only once; a second close finds no
     * controller.
     */
    private final Map<Activity, ActivityController<? extends Activity>> opened = new HashMap<>();
    private ApiServer server;
    /**
     * A per-test temporary directory, handed over through the api.logs property; log() looks for
     * the .log files there.
     */
    private Path logs;
    /**
     * Not final: one test replaces it before connecting, and outOfReach always acts on the current
     * object.
     */
    private AirEarbuds air = new AirEarbuds();

    @Before
    public void phoneWithBluetoothOn() throws Exception {
        // The property is set before serve is called.
        logs = Files.createTempDirectory("logs");
        System.setProperty("api.logs", logs.toString());
        server = serve(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // A phone with BLE support and the adapter enabled, so the scan screens take their
        // Bluetooth-on path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted on the application, so the screens find the storage permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it found first (a static cache); each test has its own files dir
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void closeAll() {
        // Copied to an array because close removes entries from the map while this loop runs.
        for (Activity activity : opened.keySet().toArray(new Activity[0])) close(activity);
        outOfReach(); // the link's end reaches the app now, not in the next test
        server.stop();
        // api.base is cleared as well, though only api.logs is set in this class.
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    // ---- running the screens ----

    private static void steps(int n) {
        // Each step sleeps 5 ms, then runs main-looper work due within the next 100 ms of looper
        // time. steps(50), for example, advances the looper by 5 s while sleeping about 250 ms.
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(5); // the stand-in answers from its own thread
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void until(BooleanSupplier done) {
        // The condition is checked before every step, for at most 600 steps (60 s of looper time),
        // and once more at the end so the failure reports the final state.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) steps(1);
        if (!done.getAsBoolean()) fail("timed out");
    }

    /** The Air goes out of reach, and the app has seen its link end. */
    private void outOfReach() {
        air.outOfReach();
        // The wait ends only when the controller singleton no longer holds a connection, so later
        // screens cannot find a stale link.
        until(() -> GaiaBleController.Companion.getInstance().getConnectBle() == null);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // registered for closing.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    private void close(Activity activity) {
        ActivityController<? extends Activity> controller = opened.remove(activity);
        // The lifecycle is wound down in the order the framework uses: pause, stop, destroy.
        controller.pause().stop().destroy();
    }

    private static Intent next(Activity from) {
        // A screen may start the next one only after a reply from the earbuds, hence the wait. The
        // intent is then consumed, so a second call waits for a further start.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Reuses the intent the old screen started, so its extras reach the new screen. The old screen
     * must have finished itself, and it is destroyed before the new one opens.
     */
    private <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent intent = next(from);
        assertEquals(to.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        close(from);
        return open(to, intent);
    }

    /** From the scan screen to the device screen, its battery read. */
    private EarPhoneAirActivity connect() {
        // The earbuds must be reachable before the scan screen opens, since that screen goes
        // straight on to the device screen.
        air.inReach();
        EarPhoneAirActivity device = follow(open(ScanBleAirActivity.class, new Intent()), EarPhoneAirActivity.class);
        ProgressBar left = view(page(device, HomeAirFragment.class), R.id.progress_left);
        // A left progress above zero shows the battery reply has reached the home page, which the
        // tests use as "connected".
        until(() -> left.getProgress() > 0);
        return device;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(EarPhoneAirActivity device, Class<T> type) {
        // Returns the first fragment of that type among the activity's fragments, and fails if the
        // pager has not created it.
        for (Fragment f : device.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Fragment page, int id) {
        // requireView throws while the fragment is detached, so the lookups below only work on
        // pages that have a view.
        return (T) page.requireView().findViewById(id);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private static int image(Fragment page, int id) {
        // Compares drawables by the resource they were created from, so tests can check against
        // R.drawable ids.
        return shadowOf(((ImageView) view(page, id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(Fragment page, int id) {
        return shadowOf(view(page, id).getBackground()).getCreatedFromResId();
    }

    private static void showPage(EarPhoneAirActivity device, int position) {
        ((ViewPager) device.findViewById(R.id.view_pager)).setCurrentItem(position);
    }

    private static <T extends Dialog> T dialog(Class<T> type, Dialog before) {
        // The dialog must be of the type, be showing, and differ from before. Passing the earlier
        // dialog stops a dialog that is still the latest from satisfying the wait; null accepts
        // any.
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The toolbar's device-info icon, checked to be shown. */
    private static ImageView infoIcon(EarPhoneAirActivity device) {
        // The icon sits in the toolbar inside the home page, not in the activity's own layout.
        ImageView icon = ((View) view(page(device, HomeAirFragment.class), R.id.toolbar)).findViewById(R.id.iv_right);
        assertTrue("the info icon is shown", icon.isShown());
        assertEquals(R.drawable.ic_more, shadowOf(icon.getDrawable()).getCreatedFromResId());
        return icon;
    }

    private static DeviceInfoDialog deviceInfo(EarPhoneAirActivity device) {
        // Noting the latest dialog before the tap makes dialog() wait for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        infoIcon(device).performClick();
        return dialog(DeviceInfoDialog.class, before);
    }

    /** The device-info dialog's update row, then the firmware download. */
    private UpdateOTAApolloAirActivity downloadedUpdate(EarPhoneAirActivity device) {
        deviceInfo(device).findViewById(R.id.ll_update).performClick();
        // The device screen stays open beneath; the update screen is opened with the intent it
        // started.
        UpdateOTAApolloAirActivity ota = open(UpdateOTAApolloAirActivity.class, next(device));
        TextView button = ota.findViewById(R.id.btn_update);
        // cl_update starts the download when the button does not yet read installation; once it
        // does, the same row installs.
        if (!button.getText().toString().equals(ota.getString(R.string.installation))) {
            ota.findViewById(R.id.cl_update).performClick();
            until(() -> button.getText().toString().equals(ota.getString(R.string.installation)));
        }
        return ota;
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so the block can wait with until or read
     * files.
     */
    public interface Step {
        void run() throws Exception;
    }

    /** Detaches every page of the screen, runs meanwhile, then attaches them again: each page gets a new view, as in a pager or the back stack. */
    public static void recreatePages(FragmentActivity screen, Step meanwhile) throws Exception {
        FragmentManager manager = screen.getSupportFragmentManager();
        // Copied because the manager's fragment list changes as the transactions run.
        List<Fragment> pages = new ArrayList<>(manager.getFragments());
        FragmentTransaction detach = manager.beginTransaction(), attach = manager.beginTransaction();
        for (Fragment page : pages) detach.detach(page);
        // commitNow runs at once, so every page has lost its view before meanwhile runs; pages are
        // reattached afterwards with new views.
        detach.commitNow();
        meanwhile.run();
        for (Fragment page : pages) attach.attach(page);
        attach.commitNow();
    }

    private String log(String name, String... parts) {
        Path file = logs.resolve(name + ".log");
        // Waits until the file exists and holds every part, in any order. Read errors count as
        // "not yet". The path is returned for messages.
        until(() -> {
            try {
                String text = Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
                for (String part : parts) if (!text.contains(part)) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return file.toString();
    }

    // ---- the jobs ----

    @Test
    public void scanConnectsTheBondedAirRecordsTheLinkAndOpensTheDeviceScreen() {
        connect();
        // The link log must name the product and record state 1.
        log("LinkLog", "\"productionName\":\"Apollo Air\"", "\"state\":1");
    }

    @Test
    public void bluetoothOffAndFailedScreensConnectOnceBluetoothIsOnAndTheAirInReach() {
        ScanBleFailedAirActivity failed = open(ScanBleFailedAirActivity.class, new Intent());
        // 50 steps give a failed screen time to start something if it were going to; with nothing
        // in reach it must not.
        steps(50);
        assertNull("no Air bonded yet", shadowOf(failed).peekNextStartedActivity());
        air.inReach();
        // Pausing and resuming again, as when the user comes back to the screen, after the Air is
        // in reach.
        opened.get(failed).pause().resume();
        close(follow(failed, EarPhoneAirActivity.class));

        // The first link ends before Bluetooth goes off, so the second half starts with no
        // connection.
        outOfReach();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanBleUnEnableAirActivity off = open(ScanBleUnEnableAirActivity.class, new Intent());
        steps(50);
        assertNull("Bluetooth still off", shadowOf(off).peekNextStartedActivity());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        air.inReach();
        opened.get(off).pause().resume(); // back from the Bluetooth settings
        follow(off, EarPhoneAirActivity.class);
    }

    @Test
    public void deviceScreenIsSavedShowsTabsOnlyWithBothEarsAndLeavesOnALostLink() {
        EarPhoneAirActivity device = connect();
        String saved = prefs().getString("key_ble_device", "");
        // The saved device record is JSON text holding the name and the status.
        assertTrue(saved, saved.contains("\"name\":\"Air\"") && saved.contains("\"status\":4"));
        HomeActivity home = open(HomeActivity.class, new Intent()); // its drawer row and fourth card lead back
        View row = ((NavigationView) home.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.ll_apollo_air);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals(ScanBleAirActivity.class.getName(), next(home).getComponent().getClassName());
        ((ViewPager) home.findViewById(R.id.vp_content)).setCurrentItem(3);
        home.findViewById(R.id.btn_connect).performClick();
        assertEquals(ScanBleAirActivity.class.getName(), next(home).getComponent().getClassName());
        close(home);
        View tabs = device.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // With one ear linked, the tabs hide but the home page's right ear icon and the info icon
        // stay.
        air.setLinks(true, false);
        until(() -> tabs.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ((View) view(page(device, HomeAirFragment.class), R.id.ll_right)).findViewById(R.id.iv_right).getVisibility());
        infoIcon(device);
        air.setLinks(true, true);
        until(() -> tabs.getVisibility() == View.VISIBLE);

        // Losing the link sends the device screen to the failed scan screen, finishes it and shows
        // the disconnect toast.
        outOfReach();
        assertEquals(ScanBleFailedAirActivity.class.getName(), next(device).getComponent().getClassName());
        assertTrue(device.isFinishing());
        assertEquals(device.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachEarShowsItsLinkAndBatteryRefreshedOnATapAndOnTheEarbudsNotice() {
        EarPhoneAirActivity device = connect();
        HomeAirFragment home = page(device, HomeAirFragment.class);
        ProgressBar left = view(home, R.id.progress_left), right = view(home, R.id.progress_right);
        assertEquals(90, left.getProgress()); // 4000 mV
        assertEquals(70, right.getProgress()); // 3900 mV
        // Changing the field alone notifies nothing. The tap on the left ear asks for the battery
        // again, while setBattery below makes the earbuds report the change themselves.
        air.leftMillivolts = 3700;
        view(home, R.id.ll_left).performClick();
        until(() -> left.getProgress() == 30);
        air.setBattery(3650, 3500);
        until(() -> left.getProgress() == 20 && right.getProgress() == 10);
        air.setLinks(false, true);
        // With only the right ear linked, the left image turns to its off drawable and the one-ear
        // label shows.
        until(() -> image(home, R.id.iv_content_left) == R.drawable.ic_air_l_off);
        assertEquals(View.VISIBLE, view(home, R.id.tv_only).getVisibility());
        assertEquals(R.drawable.ic_air_r_on, image(home, R.id.iv_content_right));
    }

    @Test
    public void noiseModesAreReadSetOnAcknowledgementAndFollowTheEarbuds() {
        // Set before connecting, so the mode is the one read at the start.
        air.noiseMode = AirEarbuds.AMBIENT;
        HomeAirFragment home = page(connect(), HomeAirFragment.class);
        until(() -> image(home, R.id.iv_ambient) == R.drawable.ic_ambient);
        view(home, R.id.ll_anc_on).performClick();
        until(() -> image(home, R.id.iv_anc_on) == R.drawable.ic_anc_on);
        // The icon lights after the reply, and by then the earbuds hold the new mode.
        assertEquals(AirEarbuds.NOISE_CANCELLING, air.noiseMode);
        assertEquals(R.drawable.ic_ambient_off, image(home, R.id.iv_ambient));
        view(home, R.id.ll_anc_off).performClick();
        until(() -> image(home, R.id.iv_anc_off) == R.drawable.ic_anc_off);
        assertEquals(AirEarbuds.OFF, air.noiseMode);
        // Changed from the earbuds' side; the page must follow without being asked.
        air.setNoiseMode(AirEarbuds.AMBIENT);
        until(() -> image(home, R.id.iv_ambient) == R.drawable.ic_ambient);
    }

    @Test
    public void noiseCancellingOnAtTheStartStaysLitAfterTheAmbientReply() {
        air.noiseMode = AirEarbuds.NOISE_CANCELLING;
        HomeAirFragment home = page(connect(), HomeAirFragment.class);
        // Time for the later replies to arrive; noise cancelling must still be lit after them.
        steps(20);
        assertEquals(R.drawable.ic_anc_on, image(home, R.id.iv_anc_on));
        assertEquals(R.drawable.ic_anc_off_disable, image(home, R.id.iv_anc_off));
    }

    @Test
    public void deviceInfoShowsTheVersionAndOpensUpdateManualAndHome() {
        EarPhoneAirActivity device = connect();
        DeviceInfoDialog info = deviceInfo(device);
        // The dialog shows the earbuds' version, and the new-version mark appears because the
        // server's info names a newer one.
        assertEquals("Version 1.1.0", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_new).getVisibility());
        info.findViewById(R.id.ll_update).performClick();
        Intent update = next(device);
        assertEquals(UpdateOTAApolloAirActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("1.1.0", update.getStringExtra("version"));
        assertTrue(update.getStringExtra("info").contains("\"version\":\"1.1.2\""));

        // Each deviceInfo call opens a fresh dialog, which differs from the last one shown.
        deviceInfo(device).findViewById(R.id.ll_manual).performClick();
        Intent manual = next(device);
        assertEquals(HelpActivity.class.getName(), manual.getComponent().getClassName());
        assertTrue(manual.getStringExtra("url").startsWith("http"));
        deviceInfo(device).findViewById(R.id.ll_switch).performClick();
        assertEquals(HomeActivity.class.getName(), next(device).getComponent().getClassName());
        assertTrue(device.isFinishing());
    }

    @Test
    public void equaliserIsReadWhenItsPageShowsAndAChoiceIsSetAndHighlighted() {
        // Read when the equaliser page shows: 4 must appear as hifi, and the rock tap must write
        // 7.
        air.eq = 4;
        EarPhoneAirActivity device = connect();
        EqualizerAirFragment eq = page(device, EqualizerAirFragment.class);
        // Page 1 of the pager is the equaliser and page 2 the keys.
        showPage(device, 1);
        until(() -> background(eq, R.id.rl_hifi) == R.drawable.ic_hifi_select);
        view(eq, R.id.rl_rock).performClick();
        until(() -> background(eq, R.id.rl_rock) == R.drawable.ic_rock_select);
        assertEquals(7, air.eq);
        assertEquals(R.drawable.ic_hifi, background(eq, R.id.rl_hifi));
    }

    @Test
    public void pagesTakeANewViewWithItsToolbarAndAnEqAnswerWhileTheViewIsGoneIsDropped() throws Exception {
        EarPhoneAirActivity device = connect();
        EqualizerAirFragment eq = page(device, EqualizerAirFragment.class);
        SettingAirFragmentNew keys = page(device, SettingAirFragmentNew.class);
        showPage(device, 1);
        view(eq, R.id.rl_rock).performClick();
        recreatePages(device, () -> { // the write's answer comes while the page has no view
            until(() -> air.eq == 7);
            steps(10);
        });
        // The toolbar icon and the vocal choice working again show that the recreated views are
        // wired up.
        infoIcon(device);
        view(eq, R.id.rl_vocal).performClick();
        until(() -> background(eq, R.id.rl_vocal) == R.drawable.ic_vocal_select);
        showPage(device, 2);
        steps(10); // the keys are read
        // A key row opens the selector, and a choice in it writes that key.
        view(keys, R.id.ll_once_l).performClick();
        view(keys, R.id.ll_next).performClick();
        until(() -> air.keys[0] == 4 && text(keys, R.id.tv_once_l).equals(device.getString(R.string.next)));
    }

    @Test
    public void touchKeysAreReadAssignedToggledAndResetOnlyWithBothEarsAndTheSelectorCloses() {
        air.keys[0] = 4; // tap once, left: next track
        EarPhoneAirActivity device = connect();
        SettingAirFragmentNew keys = page(device, SettingAirFragmentNew.class);
        showPage(device, 2);
        until(() -> text(keys, R.id.tv_once_l).equals(device.getString(R.string.next)));

        view(keys, R.id.ll_once_l).performClick();
        assertEquals(View.VISIBLE, view(keys, R.id.sv_select).getVisibility());
        // A tap on the background closes the selector without sending anything.
        view(keys, R.id.ll_bg).performClick();
        assertEquals(View.GONE, view(keys, R.id.sv_select).getVisibility());

        view(keys, R.id.ll_once_l).performClick();
        view(keys, R.id.ll_play).performClick();
        until(() -> air.keys[0] == 1 && text(keys, R.id.tv_once_l).equals(device.getString(R.string.play_pause)));
        view(keys, R.id.ll_once_l).performClick();
        view(keys, R.id.ll_enable).performClick();
        until(() -> air.keys[0] == 0 && text(keys, R.id.tv_once_l).equals(device.getString(R.string.disable)));

        // Reset asks for confirmation first; after OK, the earbuds hold their reset values in both
        // the first and the last key.
        view(keys, R.id.btn_connect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> air.keys[0] == 2 && air.keys[11] == 4);

        // With one ear linked, a choice only brings the connect_disable toast, and the key stays
        // at 3.
        air.setLinks(true, false);
        until(() -> device.findViewById(R.id.tab_layout).getVisibility() == View.GONE);
        view(keys, R.id.ll_once_r).performClick();
        view(keys, R.id.ll_next).performClick();
        assertEquals(device.getString(R.string.connect_disable), ShadowToast.getTextOfLatestToast());
        steps(10);
        assertEquals("nothing sent with one ear", 3, air.keys[1]);
    }

    @Test
    public void firmwareIsDownloadedAndInstalledChunkByChunkThenTheAirRunsIt() throws Exception {
        // Replaced before connect, so the earbuds brought into reach are this object, and teardown
        // acts on it too.
        air = new AirEarbuds("Apollo Air+"); // the other firmware line
        EarPhoneAirActivity device = connect();
        UpdateOTAApolloAirActivity ota = downloadedUpdate(device);
        ota.findViewById(R.id.cl_update).performClick();
        // null accepts the first alert shown, the success dialog here.
        AlertDialog done = dialog(AlertDialog.class, null);
        assertEquals(ota.getString(R.string.upgrande_success), message(done));
        assertEquals(100, ((ProgressBar) ota.findViewById(R.id.progress)).getProgress());
        assertEquals("1.1.3", air.version);
        // The bytes the earbuds received must equal the firmware file under stubs, read relative
        // to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/com/renletra/tronsmart/http/server/firmware/airplus-1.1.3.bin")),
                air.firmware);
        // The product name is matched exactly as the update log writes it.
        log("OTALog", "\"targetFirmwareVersion\":\"1.1.3\"", "\"productionName\":\"Apoll Air\"", "\"state\":1");
        // OK on the success dialog leads back to the home screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), next(ota).getComponent().getClassName());
    }

    @Test
    public void aRefusedStepEndsOnTheFailureDialogAndLowBatteryStopsTheUpdate() {
        EarPhoneAirActivity device = connect();
        UpdateOTAApolloAirActivity ota = downloadedUpdate(device);
        air.rightLinked = false; // the earbuds take an update only with both ears
        ota.findViewById(R.id.cl_update).performClick();
        // A step the earbuds refuse ends the install on the failure dialog, and the update log
        // records state 0.
        AlertDialog failed = dialog(AlertDialog.class, null);
        assertEquals(ota.getString(R.string.upgrande_failure), message(failed));
        log("OTALog", "\"state\":0");
        close(ota);

        air.leftMillivolts = 3700; // 30 %
        // A second update screen, opened again from the same device screen.
        UpdateOTAApolloAirActivity low = downloadedUpdate(device);
        air.setLinks(true, true); // the device screen beneath reads the battery again
        // The wait skips the failure dialog, which may still be the latest one.
        AlertDialog battery = dialog(AlertDialog.class, failed);
        assertEquals(low.getString(R.string.battery_error), message(battery));
        low.findViewById(R.id.cl_update).performClick();
        steps(20);
        // Tapping install on low battery must upload nothing at all.
        assertEquals("no upload on low battery", 0, air.received().length);
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the battery warning ends the update screen.
        until(low::isFinishing);
    }
}
