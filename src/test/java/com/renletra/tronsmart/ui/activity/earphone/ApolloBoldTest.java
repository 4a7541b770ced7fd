/*
 * Drives the Apollo Bold screens under Robolectric against an ApolloEarbuds object and a local
 * ApiServer that writes its logs to a temporary directory. Each test reaches the device screen
 * through the scan screen, then acts on views, dialogs and the earbuds' fields and checks both
 * sides. run and next advance the main looper in 100 ms simulated steps, with short real sleeps
 * between them so other threads can answer. Every controller opened through open or openOver is
 * recorded, so stop can end its lifecycle after the test.
 */
package com.renletra.tronsmart.ui.activity.earphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.commons.BleDevices;
import com.renletra.tronsmart.http.UserManualKt;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;
import com.renletra.tronsmart.ui.activity.HomeActivityTest;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleFailedApolloActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleUnEnableApolloActivity;
import com.renletra.tronsmart.ui.activity.update.UpdateOTAApolloActivity;
import com.renletra.tronsmart.ui.fragment.earphone.apollo.HomeApolloFragment;
import com.renletra.tronsmart.utils.FileUtils;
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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import devices.ApolloEarbuds;

import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.earphone.AirScreensTest.recreatePages;
import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apollo Bold from its scan screen: the device screen and its pages, the device card and the firmware update,
 * with the earbuds' stand-in (devices.ApolloEarbuds) in reach and the API stand-in serving.
 */
@RunWith(RobolectricTestRunner.class)
public class ApolloBoldTest {
    /**
     * The Robolectric application; the package manager, Bluetooth and permission shadows below are
     * set on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Path logs;
    private ApolloEarbuds earbuds;
    /**
     * screens holds controllers that are still resumed; covered holds those openOver has already
     * paused and stopped, so each list needs a different teardown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>(), covered = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // A fresh log directory per test, so awaitLog never finds a line written by an earlier
        // test.
        logs = Files.createTempDirectory("logs");
        System.setProperty("api.logs", logs.toString());
        // The API server is started before any screen is built, so the scan screen's link report
        // has somewhere to go.
        server = HomeActivityTest.serve(null, null);
        // Without the Bluetooth LE feature and an enabled adapter the scan screens take other
        // paths; bluetoothOffScreenConnectsOnceBluetoothIsOn switches the adapter off again
        // itself.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Storage permissions are granted up front so the firmware download and install paths can
        // reach the download directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new ApolloEarbuds per test, out of reach until a test calls inReach.
        earbuds = new ApolloEarbuds();
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy(); // their subscriptions end
        // These were paused and stopped in openOver, so only destroy is left for them.
        for (ActivityController<?> screen : covered) screen.destroy();
        server.stop();
        // Cleared along with api.logs so neither property outlives this test.
        System.clearProperty("api.base");
        System.clearProperty("api.logs");
    }

    /** Runs the app and the earbuds for that many simulated seconds. */
    private static void run(double seconds) throws InterruptedException {
        // Each step is 100 ms of simulated time, so run(0.5) takes 5 steps and run(0.1) takes
        // exactly one.
        for (int step = 0; step < seconds * 10; step++) {
            // A short real sleep gives threads outside the main looper time to answer before the
            // looper is idled again.
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs until the screen starts another (at most 60 simulated s); the intent it started. */
    private static Intent next(Activity screen) throws InterruptedException {
        // The intent queue is checked before each run(0.1), so an intent already queued is
        // returned without advancing time; 600 steps of 100 ms make the 60 s limit.
        for (int step = 0; step < 600; step++, run(0.1)) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError(screen.getClass().getSimpleName() + " started nothing");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is live and listening
        // when returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens a screen over another, which the system pauses and stops (it hears no more events). */
    private <T extends Activity> T openOver(Activity under, Class<T> type, Intent intent) {
        // The loop breaks straight after remove, so the list is not iterated again once it has
        // been changed.
        for (ActivityController<?> screen : screens) {
            if (screen.get() == under) {
                screens.remove(screen);
                // The covered screen keeps its controller for stop to destroy, but gets no further
                // resume.
                covered.add(screen.pause().stop());
                break;
            }
        }
        return open(type, intent);
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Scan, then the device screen it opens (the scan screen closed as the system would), its first answers in. */
    private EarphoneApolloActivity connect() throws Exception {
        // The earbuds must be in reach before the scan screen starts, or the scan would not find
        // them within next's limit.
        earbuds.inReach();
        // The scan controller is not added to screens because this method destroys it itself a few
        // lines below.
        ActivityController<ScanBleApolloActivity> scan = Robolectric.buildActivity(ScanBleApolloActivity.class).setup();
        Intent next = next(scan.get());
        assertEquals(EarphoneApolloActivity.class.getName(), name(next));
        EarphoneApolloActivity earphone = open(EarphoneApolloActivity.class, next);
        // Destroying the scan screen stops it from starting further screens once the device screen
        // is up.
        scan.pause().stop().destroy();
        // After one simulated second for the first answers, the loop below empties the device
        // screen's queue of started intents, so a later next(earphone) returns only what the
        // device screen starts itself.
        run(1);
        while (shadowOf(earphone).getNextStartedActivity() != null) ; // repeats by the scan screen until destroyed
        return earphone;
    }

    private static int drawn(View view) {
        // An ImageView is checked by its drawable and any other view by its background; either way
        // the result is the resource id the drawable was made from, for comparison with R.drawable
        // values.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the API stand-in to have logged a line holding all those parts. */
    private void awaitLog(String name, String... parts) throws Exception {
        // The log file is read in full on every poll, so the parts may sit anywhere in it, not
        // only on the latest line.
        await(() -> {
            try {
                String log = new String(Files.readAllBytes(logs.resolve(name)), StandardCharsets.UTF_8);
                for (String part : parts) if (!log.contains(part)) return false;
                return true;
            } catch (IOException e) {
                // A missing or unreadable file counts as not yet logged, so polling goes on.
                return false;
            }
        });
    }

    private static AlertDialog awaitDialog(Activity screen, int message) throws Exception {
        // The dialog must be an AlertDialog, be showing, and have the given string resource as its
        // message, so an older dialog with another message is not taken for it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && screen.getString(message).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void scanConnectsTheEarbudsAndReportsTheLink() throws Exception {
        connect();
        // The link report is expected to name the product Apollo and carry state 1 after a
        // successful connection.
        awaitLog("LinkLog.log", "\"productionName\":\"Apollo\"", "\"state\":1");
    }

    @Test
    public void failedScreenConnectsOnceTheEarbudsComeInReach() throws Exception {
        ScanBleFailedApolloActivity failed = open(ScanBleFailedApolloActivity.class, new Intent());
        // 25 simulated seconds with the earbuds out of reach, to show the failed screen opens
        // nothing on its own.
        run(25);
        assertNull(shadowOf(failed).getNextStartedActivity());
        earbuds.inReach();
        // Once the earbuds are in reach the failed screen is expected to move on to the device
        // screen without any tap.
        assertEquals(EarphoneApolloActivity.class.getName(), name(next(failed)));
    }

    @Test
    public void bluetoothOffScreenConnectsOnceBluetoothIsOn() throws Exception {
        // Bluetooth is off before the screen is built; the earbuds are put in reach anyway so only
        // the adapter holds the screen back.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        earbuds.inReach();
        ActivityController<ScanBleUnEnableApolloActivity> off = Robolectric.buildActivity(ScanBleUnEnableApolloActivity.class).setup();
        screens.add(off);
        run(15);
        assertNull(shadowOf(off.get()).getNextStartedActivity());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The pause and resume cycle is what the screen sees when the user returns from the
        // system's Bluetooth settings, and is when it is expected to check the adapter again.
        off.pause().resume(); // back from the Bluetooth settings
        assertEquals(EarphoneApolloActivity.class.getName(), name(next(off.get())));
    }

    @Test
    public void deviceScreenIsSavedBesideOtherEarbudsAndALostLinkOpensTheFailedScreen() throws Exception {
        // One earbud set already saved with status 0, so the test can check the Apollo entry is
        // appended after it rather than replacing it.
        prefs().edit().putString("key_ble_device", "{\"devices\":[{\"name\":\"3020AA00025B112201\",\"time\":5,\"status\":0}]}").commit();
        EarphoneApolloActivity earphone = connect();
        BleDevices saved = new Gson().fromJson(prefs().getString("key_ble_device", ""), BleDevices.class);
        // The saved entry sits at index 1 after the earlier one, carries the earbuds' name, and
        // has status 1.
        assertEquals(2, saved.getDevices().size());
        assertEquals(earbuds.getName(), saved.getDevices().get(1).getName());
        assertEquals(1, saved.getDevices().get(1).getStatus());

        earbuds.outOfReach();
        // Losing the link is expected to open the failed scan screen, show the disconnect toast
        // and finish the device screen.
        assertEquals(ScanBleFailedApolloActivity.class.getName(), name(next(earphone)));
        assertEquals(earphone.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(earphone.isFinishing());
    }

    @Test
    public void eachEarShowsItsVoltageAsPercentAndATapRefreshesThatEarOnly() throws Exception {
        // From the bands table below, 4100 mV falls in the 100 band and 3660 mV between 3689 and
        // 3650, which show 20.
        earbuds.leftMillivolts = 4100;
        earbuds.rightMillivolts = 3660;
        EarphoneApolloActivity earphone = connect();
        ProgressBar left = earphone.findViewById(R.id.progress_left), right = earphone.findViewById(R.id.progress_right);
        assertEquals(100, left.getProgress());
        assertEquals(20, right.getProgress());
        assertEquals(View.VISIBLE, right.getVisibility());
        // Three simulated seconds after the reading, the right ear's bar is expected to be hidden.
        run(3);
        assertEquals("after 3 s the ear's label takes the bar's place", View.GONE, right.getVisibility());

        // The left ear is set far lower, so any redraw of the left bar would drop it below 100 and
        // fail the last assert.
        earbuds.leftMillivolts = 3000;
        // Pairs of millivolts and expected percent, taken at band edges: 4080 shows 100 while 4079
        // shows 90, and 3199 shows 1.
        int[][] bands = {{4080, 100}, {4079, 90}, {3970, 90}, {3969, 80}, {3908, 80}, {3842, 70}, {3800, 60},
                {3760, 50}, {3730, 40}, {3690, 30}, {3689, 20}, {3650, 20}, {3649, 10}, {3200, 10}, {3199, 1}};
        for (int[] band : bands) {
            earbuds.rightMillivolts = band[0];
            // A tap on the right ear asks for a fresh reading; half a second is given for the
            // answer before the bar is checked.
            earphone.findViewById(R.id.ll_right).performClick();
            run(0.5);
            assertEquals(band[0] + " mV", band[1], right.getProgress());
        }
        assertEquals("the left ear is not redrawn", 100, left.getProgress());
    }

    @Test
    public void anEarPutInItsCaseShowsDisconnectedAndTheOtherKeepsItsBattery() throws Exception {
        EarphoneApolloActivity earphone = connect();
        // The asserts that follow show the first argument is the left ear: the left shows its off
        // icon and no bar while the right keeps its bar and on icon.
        earbuds.setLinked(false, true);
        run(1);
        assertEquals(View.VISIBLE, earphone.findViewById(R.id.iv_left_ic).getVisibility());
        assertEquals(View.GONE, earphone.findViewById(R.id.progress_left).getVisibility());
        assertEquals(R.drawable.ic_apollo_l_off, drawn(earphone.findViewById(R.id.iv_content_left)));
        assertEquals(View.VISIBLE, earphone.findViewById(R.id.progress_right).getVisibility());
        assertEquals(R.drawable.ic_apollo_r_on, drawn(earphone.findViewById(R.id.iv_content_right)));

        // The reverse case: right ear unlinked and left linked again, with the icons swapped over.
        earbuds.setLinked(true, false);
        run(1);
        assertEquals(View.VISIBLE, earphone.findViewById(R.id.ll_right).findViewById(R.id.iv_right).getVisibility());
        assertEquals(R.drawable.ic_apollo_r_off, drawn(earphone.findViewById(R.id.iv_content_right)));
        assertEquals(R.drawable.ic_apollo_l_on, drawn(earphone.findViewById(R.id.iv_content_left)));
    }

    @Test
    public void noiseCancellingOnOffAndAmbientAreSetAndLit() throws Exception {
        // Ambient already on in the earbuds, so the first check is that the screen reads it at
        // connection.
        earbuds.ambient = true;
        EarphoneApolloActivity earphone = connect();
        assertEquals(R.drawable.ic_ambient, drawn(earphone.findViewById(R.id.iv_ambient)));

        // Turning noise cancelling on is expected to turn ambient off in the earbuds and dim the
        // ambient icon.
        earphone.findViewById(R.id.ll_anc_on).performClick();
        run(0.5);
        assertTrue(earbuds.noiseCancelling);
        assertFalse(earbuds.ambient);
        assertEquals(R.drawable.ic_anc_on, drawn(earphone.findViewById(R.id.iv_anc_on)));
        assertEquals(R.drawable.ic_ambient_off, drawn(earphone.findViewById(R.id.iv_ambient)));

        // Noise cancelling off shows the on button as disabled.
        earphone.findViewById(R.id.ll_anc_off).performClick();
        run(0.5);
        assertFalse(earbuds.noiseCancelling);
        assertEquals(R.drawable.ic_anc_off, drawn(earphone.findViewById(R.id.iv_anc_off)));
        assertEquals(R.drawable.ic_anc_on_disable, drawn(earphone.findViewById(R.id.iv_anc_on)));

        earphone.findViewById(R.id.ll_ambient).performClick();
        run(0.5);
        assertTrue(earbuds.ambient);
        assertEquals(R.drawable.ic_ambient, drawn(earphone.findViewById(R.id.iv_ambient)));

        // Off again after ambient leaves both noise cancelling and ambient off in the earbuds.
        earphone.findViewById(R.id.ll_anc_off).performClick();
        run(0.5);
        assertFalse(earbuds.ambient);
        assertFalse(earbuds.noiseCancelling);
    }

    @Test
    public void pagesTakeANewViewAndStillAnswer() throws Exception {
        EarphoneApolloActivity earphone = connect();
        // After the pages are rebuilt with no action in between, a click on the new view must
        // still reach the earbuds and redraw.
        recreatePages(earphone, () -> { });
        earphone.findViewById(R.id.ll_anc_on).performClick();
        run(0.5);
        assertEquals(R.drawable.ic_anc_on, drawn(earphone.findViewById(R.id.iv_anc_on)));
    }

    /** The home page's device-card icon (its toolbar's right icon). */
    private static View cardIcon(EarphoneApolloActivity earphone) {
        // Only the HomeApolloFragment page holds the device card's icon; the first one found among
        // the activity's fragments is used.
        for (Fragment page : earphone.getSupportFragmentManager().getFragments()) {
            if (page instanceof HomeApolloFragment) return page.requireView().findViewById(R.id.toolbar).findViewById(R.id.iv_right);
        }
        throw new AssertionError("no home page");
    }

    private static void tapCard(EarphoneApolloActivity earphone) {
        cardIcon(earphone).performClick();
    }

    private static boolean cardShown() {
        // True only while the latest dialog is a DeviceInfoDialog that is still showing.
        return ShadowDialog.getLatestDialog() instanceof DeviceInfoDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Opens the device card (tapping again if the tap was the first), checks its version, picks a row; what it started. */
    private Intent choose(EarphoneApolloActivity earphone, int row) throws Exception {
        // One simulated second after the first tap; if no card appeared, that tap is taken as
        // dropped and a second one is made.
        tapCard(earphone);
        run(1);
        if (!cardShown()) tapCard(earphone);
        await(ApolloBoldTest::cardShown);
        DeviceInfoDialog card = (DeviceInfoDialog) ShadowDialog.getLatestDialog();
        // The card's version line must be the R.string.version format filled with the earbuds'
        // current version.
        assertEquals(earphone.getString(R.string.version, earbuds.version), ((TextView) card.findViewById(R.id.tv_version)).getText().toString());
        card.findViewById(row).performClick();
        // The chosen row's screen is read through next, so it may take up to 60 simulated seconds
        // to start.
        return next(earphone);
    }

    @Test
    public void deviceCardOpensFromTheSecondTapAndLeadsToUpdateHomeAndManual() throws Exception {
        EarphoneApolloActivity earphone = connect();
        // The card icon is checked to still be visible after the battery readings have come in.
        assertEquals("the batteries shown leave the icon alone", View.VISIBLE, cardIcon(earphone).getVisibility());
        tapCard(earphone);
        run(2);
        // A first tap with two seconds to answer still leaves no dialog at all.
        assertNull("the first version answer is dropped", ShadowDialog.getLatestDialog());

        Intent update = choose(earphone, R.id.ll_update);
        assertEquals(UpdateOTAApolloActivity.class.getName(), name(update));
        // The update screen is given the earbuds' current version 1.0.8, a battery value of 80,
        // and the server's info naming version 1.0.9 as the target.
        assertEquals("1.0.8", update.getStringExtra("version"));
        assertEquals(80, update.getIntExtra("battery", 0));
        assertTrue(update.getStringExtra("info").contains("\"version\":\"1.0.9\""));

        Intent manual = choose(earphone, R.id.ll_manual);
        assertEquals(HelpActivity.class.getName(), name(manual));
        // The manual row opens the help screen with the Apollo manual address from UserManualKt.
        assertEquals(UserManualKt.getApolloUserManual(), manual.getStringExtra("url"));

        // The switch row opens the home screen and finishes the device screen.
        assertEquals(HomeActivity.class.getName(), name(choose(earphone, R.id.ll_switch)));
        assertTrue(earphone.isFinishing());
    }

    @Test
    public void equalizerPageReadsTheModeWhenFirstShownAndHighlightsAChoice() throws Exception {
        // Mode 2 in the earbuds is expected to light the deep bass choice when the equalizer page,
        // at index 1, is first shown.
        earbuds.eqMode = 2;
        EarphoneApolloActivity earphone = connect();
        ((ViewPager) earphone.findViewById(R.id.view_pager)).setCurrentItem(1);
        run(0.5);
        assertEquals(R.drawable.ic_deep_bass_select, drawn(earphone.findViewById(R.id.rl_deep)));

        earphone.findViewById(R.id.rl_rock).performClick();
        run(0.5);
        // Choosing rock sends mode 7 to the earbuds, lights rock and unlights deep bass.
        assertEquals(7, earbuds.eqMode);
        assertEquals(R.drawable.ic_rock_select, drawn(earphone.findViewById(R.id.rl_rock)));
        assertEquals(R.drawable.ic_deep_bass, drawn(earphone.findViewById(R.id.rl_deep)));
    }

    @Test
    public void keysPageShowsReassignsResetsAndBackClosesThePanelFirst() throws Exception {
        // keys[1] is the slot shown in tv_double_l, as the asserts below read it back there.
        earbuds.keys[1] = 4; // double tap left: next track
        EarphoneApolloActivity earphone = connect();
        ((ViewPager) earphone.findViewById(R.id.view_pager)).setCurrentItem(2);
        run(0.5);
        assertEquals(earphone.getString(R.string.next), text(earphone, R.id.tv_double_l));
        View panel = earphone.findViewById(R.id.sv_select);

        // A tap on a key row opens the selection panel; choosing voice assistant sends 6 to slot 1
        // and closes the panel.
        earphone.findViewById(R.id.ll_double_l).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        earphone.findViewById(R.id.ll_voice).performClick();
        run(0.5);
        assertEquals(6, earbuds.keys[1]);
        assertEquals(earphone.getString(R.string.voice_assistant), text(earphone, R.id.tv_double_l));
        assertEquals(View.GONE, panel.getVisibility());

        earphone.findViewById(R.id.ll_hold_r).performClick();
        // With the panel open, back only closes the panel and leaves the screen running.
        earphone.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(earphone.isFinishing());
        earphone.findViewById(R.id.ll_hold_r).performClick();
        // A tap on the panel's background closes it as well.
        earphone.findViewById(R.id.ll_bg).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // The reset button asks for confirmation; the positive button sends the reset and all ten
        // slots are checked afterwards.
        earphone.findViewById(R.id.btn_connect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0.5);
        assertArrayEquals(new byte[]{6, 1, 1, 5, 4, 3, 2, 8, 8, 6}, earbuds.keys);
        assertEquals(earphone.getString(R.string.play_pause), text(earphone, R.id.tv_double_l));
    }

    @Test
    public void firmwareIsDownloadedInstalledAndRunByTheEarbuds() throws Exception {
        EarphoneApolloActivity earphone = connect();
        // The device screen is covered through openOver, so, paused and stopped, it hears no more
        // events while the update runs.
        UpdateOTAApolloActivity ota = openOver(earphone, UpdateOTAApolloActivity.class, choose(earphone, R.id.ll_update));
        // Before any tap the update button offers a download; after the first tap it is expected
        // to change to installation once the download ends.
        assertEquals(ota.getString(R.string.download), text(ota, R.id.btn_update));
        ota.findViewById(R.id.cl_update).performClick();
        await(() -> ota.getString(R.string.installation).equals(text(ota, R.id.btn_update)));

        ota.findViewById(R.id.cl_update).performClick();
        // The second tap installs: success dialog, a full progress bar, and the earbuds now on
        // 1.0.9.
        AlertDialog done = awaitDialog(ota, R.string.upgrande_success);
        assertEquals(100, ((ProgressBar) ota.findViewById(R.id.progress)).getProgress());
        assertEquals("1.0.9", earbuds.version);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog leads to the home screen, and the OTA log records 1.0.8 to
        // 1.0.9 with state 1.
        assertEquals(HomeActivity.class.getName(), name(next(ota)));
        awaitLog("OTALog.log", "\"sourceFirmwareVersion\":\"1.0.8\"", "\"targetFirmwareVersion\":\"1.0.9\"", "\"state\":1");
    }

    @Test
    public void installNeedsMoreThanHalfBatteryAndAnImageTheEarbudsRefuseFails() throws Exception {
        // A file named for version 1.0.9 is written into the app's download directory before
        // connecting; the second half expects installing it to fail and leave the earbuds on
        // 1.0.8.
        File image = new File(FileUtils.INSTANCE.getDownloadDir(), "1.0.9.bin");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "firmware image spunky-2.5".getBytes(StandardCharsets.UTF_8));
        // 3760 mV on the right ear shows 50 per the bands in
        // eachEarShowsItsVoltageAsPercentAndATapRefreshesThatEarOnly, which the install refuses
        // with a battery error.
        earbuds.rightMillivolts = 3760; // 50 %
        EarphoneApolloActivity earphone = connect();
        // Opened with open rather than openOver, so the device screen stays in screens and keeps
        // listening.
        UpdateOTAApolloActivity low = open(UpdateOTAApolloActivity.class, choose(earphone, R.id.ll_update));
        low.findViewById(R.id.cl_update).performClick();
        awaitDialog(low, R.string.battery_error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0.1);
        // Confirming the battery error finishes the update screen.
        assertTrue(low.isFinishing());

        // 3800 mV shows 60; the right ear is tapped so the device screen reads the new value
        // before the update screen is opened again.
        earbuds.rightMillivolts = 3800; // 60 %
        earphone.findViewById(R.id.ll_right).performClick();
        run(1);
        UpdateOTAApolloActivity ota = openOver(earphone, UpdateOTAApolloActivity.class, choose(earphone, R.id.ll_update));
        ota.findViewById(R.id.cl_update).performClick();
        // This time the install itself fails: the failure dialog leads to the home screen, the
        // version stays 1.0.8 and the OTA log records state 0.
        awaitDialog(ota, R.string.upgrande_failure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), name(next(ota)));
        assertEquals("1.0.8", earbuds.version);
        awaitLog("OTALog.log", "\"productionName\":\"Apollo\"", "\"state\":0");
    }
}
