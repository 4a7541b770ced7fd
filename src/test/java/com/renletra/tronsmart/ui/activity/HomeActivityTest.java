/*
 * Drives HomeActivity and MyDevicesActivity under Robolectric against a local ApiServer started
 * fresh for each test. Screen changes are read back as the class name of the next started
 * activity, and drawer rows are found in the navigation header. Saved devices are seeded as JSON
 * in shared preferences before the activity starts. The update tests wait for dialogs and toasts
 * that appear once the server answers, and one test swaps the server's data file to control the
 * version it reports.
 */
package com.renletra.tronsmart.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.help.AboutUsActivity;
import com.renletra.tronsmart.ui.activity.help.CustomerActivity;
import com.renletra.tronsmart.ui.activity.help.FaqDeviceActivity;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;
import com.renletra.tronsmart.ui.activity.help.LanguageActivity;
import com.renletra.tronsmart.ui.activity.help.NoDeviceActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloActivity;
import com.renletra.tronsmart.ui.activity.scan.apollo.ScanBleApolloQ10Activity;
import com.renletra.tronsmart.ui.activity.scan.spunky.ScanBleSpunkyActivity;
import com.renletra.tronsmart.ui.activity.scan.studio.ScanStudioActivity;
import com.renletra.tronsmart.widget.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.renletra.tronsmart.ui.activity.StartScreensTest.next;
import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: product pager, drawer, saved devices and the app-update check against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ApiServer server;

    /**
     * Starts the API stand-in (with the given data file in place of its own, if any) and points the app at it.
     */
    public static ApiServer serve(String file, String text) throws Exception {
        // A given data file goes into a fresh temporary directory named by api.data. The property
        // is cleared as soon as start returns, so only this server start sees that directory.
        if (file != null) {
            Path dir = Files.createTempDirectory("api");
            Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
            System.setProperty("api.data", dir.toString());
        }
        // Port 0 picks any free port, and api.base then points the app at it.
        ApiServer server = ApiServer.start(0);
        System.clearProperty("api.data");
        System.setProperty("api.base", server.base());
        return server;
    }

    @Before
    public void start() throws Exception {
        server = serve(null, null);
    }

    @After
    public void stop() {
        server.stop();
        // Clearing api.base keeps later test classes from reaching the stopped server.
        System.clearProperty("api.base");
    }

    private static View drawer(HomeActivity home, int id) {
        // Drawer rows are looked up inside header view 0 of the NavigationView.
        return ((NavigationView) home.findViewById(R.id.navigation)).getHeaderView(0).findViewById(id);
    }

    private static int color(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void fiveCardsBannerAndTabsFollowThePageAndConnectOpensItsScan() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ViewPager pager = home.findViewById(R.id.vp_content);
        // The pager holds five cards, and on start the first tab, tv_head, has the highlight
        // colour.
        assertEquals(5, pager.getAdapter().getCount());
        int on = home.getColor(R.color.text_update), off = home.getColor(R.color.text_content_color);
        assertEquals(on, color(home, R.id.tv_head));

        home.findViewById(R.id.ll_speaker).performClick();
        // The speaker tab jumps to the last card, index 4, swaps the banner and moves the
        // highlight off tv_head.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(R.drawable.ic_studio_banner,
                shadowOf(((ImageView) home.findViewById(R.id.iv_spunky)).getDrawable()).getCreatedFromResId());
        assertEquals(on, color(home, R.id.tv_speaker));
        assertEquals(off, color(home, R.id.tv_head));
        home.findViewById(R.id.btn_connect).performClick();
        // btn_connect starts the scan screen that belongs to the current card.
        assertEquals(ScanStudioActivity.class.getName(), next(home));

        // Paging in code, without a tab click, also changes the banner and moves the highlight
        // back to tv_head, so the tab state follows the page.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.ic_apollo,
                shadowOf(((ImageView) home.findViewById(R.id.iv_spunky)).getDrawable()).getCreatedFromResId());
        assertEquals(on, color(home, R.id.tv_head));
        home.findViewById(R.id.btn_connect).performClick();
        assertEquals(ScanBleApolloActivity.class.getName(), next(home));
    }

    @Test
    public void drawerListsSavedDevicesOpensTheirScanAndForgetsOnClose() {
        // There are two saved entries with different status values. Both rows appear, and a row
        // with no saved entry stays GONE.
        prefs().edit().putString("key_ble_device", "{\"devices\":[{\"name\":\"Spunky\",\"time\":0,\"status\":0},"
                + "{\"name\":\"Studio\",\"time\":0,\"status\":5}]}").commit();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(View.VISIBLE, drawer(home, R.id.ll_spunky).getVisibility());
        assertEquals(View.VISIBLE, drawer(home, R.id.ll_studio).getVisibility());
        assertEquals(View.GONE, drawer(home, R.id.ll_apollo).getVisibility());

        drawer(home, R.id.ll_spunky).performClick();
        assertEquals(ScanBleSpunkyActivity.class.getName(), next(home));
        drawer(home, R.id.ll_studio).performClick();
        assertEquals(ScanStudioActivity.class.getName(), next(home));

        // The close icon hides its row and rewrites the saved JSON without that entry, keeping the
        // other one.
        drawer(home, R.id.iv_spunky_close).performClick();
        assertEquals(View.GONE, drawer(home, R.id.ll_spunky).getVisibility());
        assertEquals(View.VISIBLE, drawer(home, R.id.ll_studio).getVisibility());
        String saved = prefs().getString("key_ble_device", "");
        assertFalse(saved, saved.contains("Spunky"));
        assertTrue(saved, saved.contains("Studio"));
    }

    @Test
    public void myDevicesConnectOnASavedQ10OpensItsScan() {
        // A single saved entry carrying the full device name routes the connect button to its own
        // scan screen.
        prefs().edit().putString("key_ble_device", "{\"devices\":[{\"name\":\"Tronsmart Apollo Q10\",\"time\":0,\"status\":2}]}").commit();
        MyDevicesActivity devices = Robolectric.setupActivity(MyDevicesActivity.class);
        devices.findViewById(R.id.btn_connect).performClick();
        assertEquals(ScanBleApolloQ10Activity.class.getName(), next(devices));
    }

    @Test
    public void drawerAndNoDeviceLinksOpenTheirScreens() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // ids and screens are parallel arrays, so each click must start the screen at the same
        // index.
        int[] ids = {R.id.ll_customer, R.id.ll_faq, R.id.ll_about_us, R.id.ll_language};
        Class<?>[] screens = {CustomerActivity.class, FaqDeviceActivity.class, AboutUsActivity.class, LanguageActivity.class};
        for (int i = 0; i < ids.length; i++) {
            drawer(home, ids[i]).performClick();
            assertEquals(screens[i].getName(), next(home));
        }
        home.findViewById(R.id.tv_no_device).performClick();
        assertEquals(NoDeviceActivity.class.getName(), next(home));
    }

    private static Dialog awaitUpdateDialog(Dialog other) throws Exception {
        // Waits until the latest dialog is a showing UpdateDialog that differs from other. Passing
        // null accepts the first one, and passing the previous dialog makes a second check wait
        // for a new instance.
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog() != other
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkUpdateShowsTheDialogForANewerVersion() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The check run at startup shows the dialog by itself, with the neutral button visible.
        AlertDialog startup = (AlertDialog) awaitUpdateDialog(null);
        assertEquals(View.VISIBLE, startup.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        startup.dismiss();

        // The drawer's check row asks again, and the new dialog hides the neutral button.
        drawer(home, R.id.ll_check).performClick();
        AlertDialog asked = (AlertDialog) awaitUpdateDialog(startup);
        assertEquals("a check the user asked for offers no Ignore",
                View.GONE, asked.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void ignoringAVersionKeepsTheStartupCheckSilentAboutIt() throws Exception {
        Robolectric.setupActivity(HomeActivity.class);
        ((AlertDialog) awaitUpdateDialog(null)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, prefs().getInt("ignore_updates_", 0));
        // A second home screen then gets about one real second, 20 idles 50 ms apart, for its
        // startup check to answer. An unchanged count of shown dialogs means it showed nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.setupActivity(HomeActivity.class);
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkUpdateSaysLatestVersionAndOpensTheErrorPageWhenTheServerIsDown() throws Exception {
        server.stop();
        // A data file reporting version 1.0, number 1, makes the server's answer no newer than the
        // app.
        server = serve("app.properties", "number=1\nversion=1.0\nforcedUpdate=false\nappType=android\nupdateContent=-\n");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        drawer(home, R.id.ll_check).performClick();
        // A manual check against that answer only shows the last_version toast, and no
        // UpdateDialog appears.
        await(() -> home.getString(R.string.last_version).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);

        // With the server stopped, the same check opens HelpActivity with its error extra set to
        // true.
        server.stop();
        drawer(home, R.id.ll_check).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity still
        // returns it below.
        await(() -> shadowOf(home).peekNextStartedActivity().getComponent() != null);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("error", false));
    }
}
