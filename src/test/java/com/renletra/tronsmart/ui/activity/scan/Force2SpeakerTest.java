/*
 * Walks the Force2Speaker device through the scan, failed, Bluetooth-off and speaker screens under
 * Robolectric. Each test sets the device's reach, classic link, battery, version or EQ directly on
 * the Force2Speaker object. Every screen opens through open, which keeps its ActivityController in
 * screens so stop can close it. follow hands over from a screen to the one it starts while
 * advancing the main looper in simulated time. Connection records are read from files under the
 * directory named by "api.logs", and the ApiServer is reached through "api.base".
 */
package com.renletra.tronsmart.ui.activity.scan;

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

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.ble.fastble.BleManager;
import com.renletra.tronsmart.http.UserManualKt;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ui.activity.earphone.SpeakerForceActivity;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleFailedForceActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleForceActivity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleUnEnableForceActivity;
import com.renletra.tronsmart.ui.fragment.earphone.spunky.HomeForceFragment;
import com.renletra.tronsmart.ui.fragment.speaker.force.ControlForceFragment;
import com.renletra.tronsmart.ui.fragment.speaker.force.EqualizerForceFragment;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import devices.Force2Speaker;

import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.earphone.AirScreensTest.recreatePages;
import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static com.renletra.tronsmart.ui.fragment.base.EqualizerTilesKt.getEQ_TILES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Force 2 speaker from ScanBleForceActivity on, with its stand-in in reach. */
@RunWith(RobolectricTestRunner.class)
public class Force2SpeakerTest {
    /**
     * Insertion order is kept so stop closes screens in the order they opened. The map is keyed by
     * activity so follow can remove and close the screen it leaves.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    private Force2Speaker speaker;
    private ApiServer server;
    private Path logs;

    @Before
    public void start() throws Exception {
        // BLE support and an enabled adapter are set before any screen opens. The Bluetooth-off
        // test disables the adapter itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A new device for each test. It is out of reach until inReach is called, which the
        // no-speaker case of the failed-screen test relies on.
        speaker = new Force2Speaker();
        // A fresh temporary directory means each test's LinkLog.log starts out absent, so waiting
        // for a non-zero length means this test's record was written.
        logs = Files.createTempDirectory("logs");
        System.setProperty("api.logs", logs.toString());
        server = ApiServer.start(0);
        System.setProperty("api.base", server.base());
    }

    @After
    public void stop() {
        // Remaining screens are closed first. BleManager is a shared singleton, so its scan and
        // connections are then ended so they don't carry into the next test.
        for (ActivityController<? extends Activity> screen : screens.values()) screen.close();
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().disconnectAllDevice();
        server.stop();
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /**
     * Advances only simulated main-looper time; no real time passes.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the screen (up to the given simulated seconds) until it starts another, which must be of that type. */
    private static Intent next(Activity from, Class<? extends Activity> to, int seconds) {
        Intent next = null;
        for (int step = 0; step < seconds * 10 && next == null; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(to.getName(), next == null ? null : next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    /** As next, then the finished screen is destroyed and the next one opened. */
    private Activity follow(Activity from, Class<? extends Activity> to, int seconds) {
        Intent next = next(from, to, seconds);
        // The screen is removed from the map before closing so stop does not close it a second
        // time.
        screens.remove(from).close();
        return open(to, next);
    }

    /** The speaker screen reached from the scan, two seconds on: notifications on and the first answers in. */
    private Activity speakerScreen() {
        // The device must be in reach before the scan screen opens, so the first scan can find it.
        speaker.inReach();
        Activity screen = follow(open(ScanBleForceActivity.class, new Intent()), SpeakerForceActivity.class, 5);
        // Two more simulated seconds let notifications be enabled and the first answers arrive, as
        // the method comment says.
        idle(2);
        return screen;
    }

    /**
     * Returns the current view of the first fragment of that type. After recreatePages, call it
     * again, because an older view is no longer shown.
     */
    private static View page(Activity screen, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Clicks the positive button of the most recently shown dialog, then runs one simulated second
     * so its effect reaches the device.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    @Test
    public void scanFindsTheSpeakerConnectsAndOpensItsScreenOnceTheBatteryWriteIsAcknowledged() throws Exception {
        Activity screen = speakerScreen();
        assertTrue(speaker.isLinked());
        assertFalse(screen.isFinishing());
        Path log = logs.resolve("LinkLog.log");
        // The record is written off the main thread, so the test polls the file in real time
        // instead of idling the looper.
        await(() -> log.toFile().length() > 0);
        String record = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        // A linked record must name the product and carry state 1; the no-speaker case expects
        // state 0.
        assertTrue(record, record.contains("\"productionName\":\"Force 2\"") && record.contains("\"state\":1"));
    }

    @Test
    public void theFailedScreenSaysWhetherNoSpeakerWasFoundOrOneWithoutItsClassicLink() throws Exception {
        // With nothing in reach, the scan is given up to 31 simulated seconds to give up and open
        // the failed screen.
        Activity failed = follow(open(ScanBleForceActivity.class, new Intent()), ScanBleFailedForceActivity.class, 31);
        assertEquals(failed.getString(R.string.tip_settings), ((TextView) failed.findViewById(R.id.tv_content)).getText().toString());
        Path log = logs.resolve("LinkLog.log");
        await(() -> log.toFile().length() > 0);
        String record = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("\"productionName\":\"Force 2\"") && record.contains("\"state\":0"));
        screens.remove(failed).close();

        speaker.inReach();
        speaker.dropClassicLink();
        // With BLE in reach but the classic link dropped, the scan must fail within two seconds
        // and leave the device unlinked. Its intent is then reused so the failed screen gets the
        // same extras.
        Intent next = next(open(ScanBleForceActivity.class, new Intent()), ScanBleFailedForceActivity.class, 2);
        assertFalse(speaker.isLinked());
        speaker.outOfReach(); // the failed screen's own scan loop would find it again at once
        failed = open(ScanBleFailedForceActivity.class, next);
        assertEquals(failed.getString(R.string.turn_off), ((TextView) failed.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void aSpeakerSwitchedOnDuringTheRescansIsStillFound() {
        Activity scan = open(ScanBleForceActivity.class, new Intent());
        // Fifteen seconds of rescans with nothing found come before the device appears.
        idle(15);
        speaker.inReach();
        follow(scan, SpeakerForceActivity.class, 10);
    }

    @Test
    public void theBluetoothOffAndFailedScreensConnectOnceTheSpeakerIsInReach() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity off = open(ScanBleUnEnableForceActivity.class, new Intent());
        idle(2);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        speaker.inReach();
        // Pausing and resuming plays the return from Bluetooth settings, now with the adapter on
        // and the device in reach.
        screens.get(off).pause().resume(); // back from the Bluetooth settings
        // The speaker screen reached here is closed at once; only the hand-off is checked.
        screens.remove(follow(off, SpeakerForceActivity.class, 5)).close();
        speaker.outOfReach();
        // Opened directly with "Failed" set to true, and then left to rescan for twelve seconds
        // before the device appears.
        Activity failed = open(ScanBleFailedForceActivity.class, new Intent().putExtra("Failed", true));
        idle(12);
        speaker.inReach();
        follow(failed, SpeakerForceActivity.class, 15);
    }

    @Test
    public void speakerScreenShowsTheBatteryRefreshesItOnATapAndShowsTheErrorDialogOnAnErrorReport() {
        speaker.battery = 4;
        Activity screen = speakerScreen();
        View home = page(screen, HomeForceFragment.class);
        ProgressBar bar = home.findViewById(R.id.progress_right);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_right).getVisibility());
        // The test expects battery level 4 to show as 50 with the red drawable, and level 5, after
        // a tap, as 60 with the green one.
        assertEquals(50, bar.getProgress());
        assertEquals(R.drawable.progress_battery_red, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());

        speaker.battery = 5;
        // Tapping the battery area must ask the device again, since the new level only shows after
        // the tap.
        home.findViewById(R.id.ll_right).performClick();
        idle(1);
        assertEquals(60, bar.getProgress());
        assertEquals(R.drawable.progress_battery_green, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());

        // Losing the classic link while connected must raise an error dialog; confirming it must
        // lead to the failed screen within a second.
        speaker.dropClassicLink();
        idle(1);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        confirm();
        next(screen, ScanBleFailedForceActivity.class, 1);
    }

    @Test
    public void pagesTakeANewViewAndStillShowTheBattery() throws Exception {
        speaker.battery = 4;
        Activity screen = speakerScreen();
        // The pages get new views through recreatePages with an empty action, so the home page
        // must be looked up again afterwards.
        recreatePages((FragmentActivity) screen, () -> { });
        speaker.battery = 5;
        View home = page(screen, HomeForceFragment.class);
        home.findViewById(R.id.ll_right).performClick();
        idle(1);
        assertEquals(60, ((ProgressBar) home.findViewById(R.id.progress_right)).getProgress());
    }

    @Test
    public void deviceInfoShowsTheReportedVersionAndItsChoicesToastSwitchAndOpenTheManual() {
        speaker.version = "2.3.7";
        Activity screen = speakerScreen();
        View home = page(screen, HomeForceFragment.class);
        home.findViewById(R.id.iv_right).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.version, "2.3.7"), ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        // Choosing update must only toast last_version, because the reported version is treated as
        // current.
        info.findViewById(R.id.ll_update).performClick();
        assertEquals(screen.getString(R.string.last_version), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.iv_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_manual).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The manual choice opens HelpActivity with the device's manual address as its "url".
        assertEquals(UserManualKt.getForce2UserManual(), help.getStringExtra("url"));

        home.findViewById(R.id.iv_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_switch).performClick();
        // Switching must finish the speaker screen, open HomeActivity and leave the device
        // unlinked.
        follow(screen, HomeActivity.class, 1);
        assertFalse(speaker.isLinked());
    }

    @Test
    public void eqPageShowsTheSpeakersModeAndWritesAndHighlightsAChoice() {
        speaker.eq = 3;
        Activity screen = speakerScreen();
        View eq = page(screen, EqualizerForceFragment.class);
        // Each row is one EQ mode: [0] is the tile's view id, [1] its normal background and [2]
        // its selected background, as the assertions use them.
        int[][] tiles = getEQ_TILES();
        assertEquals(tiles[3][2], shadowOf(eq.findViewById(tiles[3][0]).getBackground()).getCreatedFromResId());
        // The mode read from the device is saved as a two-digit string, so 3 becomes "03".
        assertEquals("03", prefs().getString("key_force2_eq", null));

        eq.findViewById(tiles[6][0]).performClick();
        idle(1);
        // The click writes mode 6 to the device, highlights tile 6 and returns tile 3 to its
        // normal background.
        assertEquals(6, speaker.eq);
        assertEquals(tiles[6][2], shadowOf(eq.findViewById(tiles[6][0]).getBackground()).getCreatedFromResId());
        assertEquals(tiles[3][1], shadowOf(eq.findViewById(tiles[3][0]).getBackground()).getCreatedFromResId());
    }

    @Test
    public void controlsPagePowersTheSpeakerOffAfterConfirmation() {
        Activity screen = speakerScreen();
        page(screen, ControlForceFragment.class).findViewById(R.id.btn_connect).performClick();
        // The device stays in reach until the confirmation dialog is accepted; confirm's one
        // second lets the power-off reach it.
        assertTrue(speaker.isInReach());
        confirm();
        assertFalse(speaker.isInReach());
        assertFalse(speaker.isLinked());
    }
}
