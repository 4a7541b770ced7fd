/*
 * Drives the Studio speaker's screens under Robolectric against a simulated speaker and an
 * in-process API server, from scanning through the speaker screen's pages, the device-info dialog
 * and the firmware update. Every screen is opened through open, which records its controller so
 * that stop can tear the screens down newest first. next waits for one screen to start another,
 * checks which one it started and hands back that intent, and the test then opens that screen
 * itself. until advances the main looper in small steps and sleeps between them, so the speaker's
 * own thread can answer in real time. start points the app at the server and its log directory
 * through system properties, and stop clears them.
 */
package com.renletra.tronsmart.ui.activity.earphone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.studio.ScanBleFailedStudioActivity;
import com.renletra.tronsmart.ui.activity.scan.studio.ScanBleUnEnableStudioActivity;
import com.renletra.tronsmart.ui.activity.scan.studio.ScanStudioActivity;
import com.renletra.tronsmart.ui.activity.update.UpdateOTASmartActivity;
import com.renletra.tronsmart.ui.fragment.earphone.studio.HomeStudioFragment;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import devices.StudioSpeaker;

import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.earphone.AirScreensTest.recreatePages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Studio speaker's jobs, each from its scan screen (or its update screen) with the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerStudioTest {
    /**
     * Relative to the test's working directory; the update test compares these bytes with
     * everything the speaker received.
     */
    private static final String FIRMWARE = "stubs/com/renletra/tronsmart/http/server/firmware/studio-1.0.6.bin";
    /**
     * Volatile because send reads it and can run off the test thread, while the test thread writes
     * it before connecting.
     */
    private volatile boolean cutDeviceInfo;
    /** With cutDeviceInfo, the device-info answer loses its last 5 bytes as the link drops. */
    private final StudioSpeaker speaker = new StudioSpeaker() {
        // Only frames whose first byte is 0x08 and seventh byte is 0x06 are shortened, and only
        // while cutDeviceInfo is set; all other frames pass through unchanged.
        @Override
        protected void send(byte[] data) {
            boolean cut = cutDeviceInfo && data[0] == 0x08 && data[6] == 0x06;
            super.send(cut ? Arrays.copyOf(data, data.length - 5) : data);
            // The drop runs on its own thread, so send returns right after the shortened frame has
            // gone out and the link is lost after it.
            if (cut) new Thread(this::outOfReach).start();
        }
    };
    /**
     * Kept in opening order so that stop can walk it backwards, closing the top screen before the
     * one beneath it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ApiServer server;
    /**
     * A fresh directory for each test, so a log left by an earlier test can never satisfy a wait
     * on file length.
     */
    private File logs;

    @Before
    public void start() throws Exception {
        // Every test starts with an LE-capable device, Bluetooth on and storage granted; a test
        // that needs Bluetooth off switches it off itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        logs = Files.createTempDirectory("logs").toFile();
        System.setProperty("api.logs", logs.getPath());
        // Port 0 lets the server take any free port; base() then reports the address it actually
        // bound.
        server = ApiServer.start(0);
        System.setProperty("api.base", server.base());
    }

    @After
    public void stop() {
        // Newest first; screens that next or a test already destroyed are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        }
        // The speaker's link goes down before the server stops, so no answer comes in while the
        // test is torn down.
        speaker.outOfReach();
        server.stop();
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    /** Runs the main looper in 100 ms steps, giving the speaker's thread real time, until done (at most 60 s). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 600 steps of 100 ms of looper time make the 60 s limit; the real sleeps add up to only
        // about 600 × 5 ms = 3 s.
        for (int step = 0; !done.getAsBoolean(); step++) {
            assertTrue("timed out", step < 600);
            // The short real sleep lets the speaker's thread answer before the queued main-thread
            // work runs.
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is fully shown before the
        // test touches it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Waits for the screen to start another, which must be `to`; returns its intent. A screen that finished is destroyed. */
    private static Intent next(ActivityController<? extends Activity> from, Class<?> to) throws InterruptedException {
        // peek leaves the intent in place; the get that follows consumes it, so the next call to
        // next waits for a new start.
        until(() -> shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        // Only a screen that finished is destroyed; one that stays under the new screen is left as
        // it is.
        if (from.get().isFinishing()) from.pause().stop().destroy();
        return intent;
    }

    private ActivityController<SpeakerStudioActivity> connect() throws InterruptedException {
        // The speaker must be in reach before the scan screen opens, so that its first scan finds
        // it.
        speaker.inReach();
        ActivityController<ScanStudioActivity> scan = open(ScanStudioActivity.class, new Intent());
        Intent speakerScreen = next(scan, SpeakerStudioActivity.class);
        assertTrue(scan.get().isFinishing());
        ActivityController<SpeakerStudioActivity> screen = open(SpeakerStudioActivity.class, speakerScreen);
        // The pages' views arrive after setup, so ll_right existing marks that they are in place.
        until(() -> screen.get().findViewById(R.id.ll_right) != null); // the pages are in
        return screen;
    }

    private static <T extends View> T view(ActivityController<? extends Activity> screen, int id) {
        return screen.get().findViewById(id);
    }

    private static AlertDialog awaitDialog(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // The wait matches the message text too, so an older dialog that is still showing cannot
        // end it.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int resId(ImageView view) {
        // The resource id Robolectric's shadow recorded when it inflated the drawable, used to
        // compare icons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanConnectsOpensTheSpeakerScreenRecordsTheLinkAndTheDevice() throws Exception {
        connect();
        File link = new File(logs, "LinkLog.log");
        // The link log is written some time after the screen opens, so wait until the file has
        // content before reading it.
        until(() -> link.length() > 0);
        String report = new String(Files.readAllBytes(link.toPath()));
        assertTrue(report, report.contains("\"state\":1"));
        assertTrue(prefs().getString("key_ble_device", "").contains("\"name\":\"Studio\""));
    }

    @Test
    public void bluetoothOffAndFailedScreensConnectOnceTheSpeakerIsInReach() throws Exception {
        // Bluetooth is off before the scan opens, so the scan sends the user to the Bluetooth-off
        // screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<ScanStudioActivity> scan = open(ScanStudioActivity.class, new Intent());
        ActivityController<ScanBleUnEnableStudioActivity> off = open(ScanBleUnEnableStudioActivity.class,
                next(scan, ScanBleUnEnableStudioActivity.class));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        speaker.inReach();
        // pause and resume act out the return from settings; the screen has to look again at
        // Bluetooth and the speaker then.
        off.pause().resume(); // back from the Bluetooth settings
        next(off, SpeakerStudioActivity.class);

        // With the speaker gone, a fresh scan must end on the failed screen.
        speaker.outOfReach();
        ActivityController<ScanBleFailedStudioActivity> failed = open(ScanBleFailedStudioActivity.class,
                next(open(ScanStudioActivity.class, new Intent()), ScanBleFailedStudioActivity.class));
        speaker.inReach();
        failed.pause().resume();
        next(failed, SpeakerStudioActivity.class);
    }

    @Test
    public void lostLinkShowsADialogThatOpensTheFailedScreen() throws Exception {
        ActivityController<SpeakerStudioActivity> screen = connect();
        speaker.outOfReach();
        awaitDialog(R.string.ble_disconnect_failure).getButton(Dialog.BUTTON_POSITIVE).performClick();
        next(screen, ScanBleFailedStudioActivity.class);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void anAnswerCutShortByTheLostLinkIsNotTakenForTheDeviceInfo() throws Exception {
        // Set before connecting, so the very first device-info answer is the one that is cut.
        cutDeviceInfo = true;
        connect();
        awaitDialog(R.string.ble_disconnect_failure);
        // No "version = " line means the shortened frame was never parsed as a version.
        assertTrue(ShadowLog.getLogsForTag("HomeStudioFragment").stream().noneMatch(l -> l.msg.startsWith("version = ")));
    }

    @Test
    public void batteryLevelIsShownAsPercentWhenThePageFirstShowsAndOnATap() throws Exception {
        ActivityController<SpeakerStudioActivity> screen = connect();
        ProgressBar bar = view(screen, R.id.progress_right);
        until(() -> view(screen, R.id.ll_right).getVisibility() == View.VISIBLE);
        assertEquals(70, bar.getProgress());
        speaker.battery = 0;
        view(screen, R.id.iv_content_right).performClick();
        // A battery reading of 0 shows as progress 11 with the red drawable.
        until(() -> bar.getProgress() == 11);
        assertEquals(R.drawable.progress_battery_red, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
    }

    private static void toolbarAction(ActivityController<SpeakerStudioActivity> screen) {
        // Finds the first HomeStudioFragment and clicks its toolbar icon; get throws if no such
        // page is attached.
        screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeStudioFragment)
                .findFirst().get().requireView().findViewById(R.id.iv_right).performClick();
    }

    /** Opens the device-info dialog once the speaker's version (BCD parts) has been read. */
    private Dialog deviceInfo(ActivityController<SpeakerStudioActivity> screen, String version) throws InterruptedException {
        // The dialog opens only once the version has been logged, so the dialog shows the
        // speaker's value.
        until(() -> ShadowLog.getLogsForTag("HomeStudioFragment").stream().anyMatch(l -> l.msg.equals("version = " + version)));
        toolbarAction(screen);
        until(() -> ShadowDialog.getLatestDialog() instanceof DeviceInfoDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deviceInfoShowsTheVersionAndOpensUpdateManualAndHome() throws Exception {
        speaker.version = "1.0.10";
        ActivityController<SpeakerStudioActivity> screen = connect();
        Dialog info = deviceInfo(screen, "1.0.10");
        assertEquals("Version 1.0.10", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        info.findViewById(R.id.ll_update).performClick();
        Intent update = next(screen, UpdateOTASmartActivity.class);
        assertEquals("1.0.10", update.getStringExtra("version"));
        assertTrue(update.getStringExtra("info"), update.getStringExtra("info").contains("\"version\":\"1.0.6\""));
        // Each choice dismisses the dialog, so the toolbar action shows it again before the next
        // click on the same dialog object.
        toolbarAction(screen);
        info.findViewById(R.id.ll_manual).performClick();
        assertTrue(next(screen, HelpActivity.class).getStringExtra("url").contains("lang="));
        toolbarAction(screen);
        info.findViewById(R.id.ll_switch).performClick();
        next(screen, HomeActivity.class);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void equalizerShowsTheSpeakersPresetAndHighlightsAChoiceOnceSet() throws Exception {
        speaker.eq = 3;
        ActivityController<SpeakerStudioActivity> screen = connect();
        ((ViewPager) view(screen, R.id.view_pager)).setCurrentItem(1);
        View deep3d = view(screen, R.id.rl_3d), rock = view(screen, R.id.rl_rock);
        // The speaker's preset 3 shows as the 3D tile selected; choosing rock then writes 7 to the
        // speaker and clears the 3D highlight.
        until(() -> shadowOf(deep3d.getBackground()).getCreatedFromResId() == R.drawable.ic_3d_select);
        rock.performClick();
        until(() -> shadowOf(rock.getBackground()).getCreatedFromResId() == R.drawable.ic_rock_select);
        assertEquals(7, speaker.eq);
        assertEquals(R.drawable.ic_3d, shadowOf(deep3d.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pagesTakeANewViewAndStillShowTheBatteryAndTheEqualizer() throws Exception {
        ActivityController<SpeakerStudioActivity> screen = connect();
        // The pages get new views here; the checks below show that battery and equalizer still
        // reach the new views.
        recreatePages(screen.get(), () -> { });
        speaker.battery = 0;
        view(screen, R.id.iv_content_right).performClick();
        ProgressBar bar = view(screen, R.id.progress_right);
        until(() -> bar.getProgress() == 11);
        ((ViewPager) view(screen, R.id.view_pager)).setCurrentItem(1);
        View rock = view(screen, R.id.rl_rock);
        rock.performClick();
        until(() -> shadowOf(rock.getBackground()).getCreatedFromResId() == R.drawable.ic_rock_select);
    }

    @Test
    public void controlsReadAndSetTheSoundSwitchAndTurnTheSpeakerOffAfterConfirmation() throws Exception {
        ActivityController<SpeakerStudioActivity> screen = connect();
        ((ViewPager) view(screen, R.id.view_pager)).setCurrentItem(2);
        ImageView toggle = view(screen, R.id.iv_switch);
        // Page 2 holds the controls; the toggle has no drawable until the speaker's sound switch
        // has been read.
        until(() -> toggle.getDrawable() != null && resId(toggle) == R.drawable.icon_turn_on);
        view(screen, R.id.ll_enable).performClick();
        until(() -> resId(toggle) == R.drawable.icon_turn_off);
        assertFalse(speaker.sound);

        view(screen, R.id.btn_connect).performClick();
        // The speaker stays on until the confirmation dialog's OK is pressed.
        assertTrue(speaker.on);
        awaitDialog(R.string.power_off_tip).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Turning the speaker off drops the link, which shows as the disconnect dialog.
        awaitDialog(R.string.ble_disconnect_failure);
        assertFalse(speaker.on);
    }

    /** The update screen for the server's firmware, its file downloaded. */
    private ActivityController<UpdateOTASmartActivity> downloaded(Intent intent) throws InterruptedException {
        ActivityController<UpdateOTASmartActivity> update = open(UpdateOTASmartActivity.class, intent);
        TextView button = view(update, R.id.btn_update);
        // An earlier download leaves the button on "Install", so the download step runs only when
        // the button still says "Download".
        if (button.getText().toString().equals("Download")) {
            view(update, R.id.cl_update).performClick();
            until(() -> button.getText().toString().equals("Install"));
        }
        return update;
    }

    @Test
    public void firmwareIsDownloadedAndInstalledChunkByChunkThenHome() throws Exception {
        ActivityController<SpeakerStudioActivity> screen = connect();
        Dialog info = deviceInfo(screen, "1.0.5");
        info.findViewById(R.id.ll_update).performClick();
        Intent intent = next(screen, UpdateOTASmartActivity.class);
        // The speaker screen goes under the update screen; it is resumed at the end, so that stop
        // can pause it again.
        screen.pause();
        ActivityController<UpdateOTASmartActivity> update = downloaded(intent);
        view(update, R.id.cl_update).performClick();
        AlertDialog done = awaitDialog(R.string.upgrande_success);
        assertEquals(100, ((ProgressBar) view(update, R.id.progress)).getProgress());
        assertEquals("1.0.6", speaker.version);
        assertArrayEquals(Files.readAllBytes(Paths.get(FIRMWARE)), speaker.firmware.toByteArray());
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        next(update, HomeActivity.class);
        screen.resume();
    }

    @Test
    public void aRefusedStepOrAFailedUpgradeLinkEndsOnTheFailureDialog() throws Exception {
        // The update screen is opened straight from this intent, with no device-info step,
        // pointing at the server's firmware file.
        Intent intent = new Intent().putExtra("version", "1.0.5").putExtra("info",
                "{\"version\":\"1.0.6\",\"downloadUrl\":\"" + server.base() + "/firmware/studio-1.0.6.bin\"}");
        speaker.battery = 0; // too low to take an upgrade
        speaker.inReach();
        ActivityController<UpdateOTASmartActivity> refused = downloaded(intent);
        view(refused, R.id.cl_update).performClick();
        awaitDialog(R.string.upgrande_failure).dismiss();
        assertEquals("1.0.5", speaker.version);
        // Destroyed here, so the second update screen starts fresh and its dialog is the latest
        // one.
        refused.pause().stop().destroy();

        // With no link, the install has to fail at once rather than hang.
        speaker.outOfReach();
        ActivityController<UpdateOTASmartActivity> noLink = downloaded(intent);
        view(noLink, R.id.cl_update).performClick();
        awaitDialog(R.string.upgrande_failure);
    }
}
