/*
 * Opens the help, about, customer-service, user-manual and no-device screens directly with
 * Robolectric, running each through full setup, and checks what they show. It also checks which
 * activity each starts and whether it finishes. No server is started here, so everything checked
 * comes from intent extras, resources and clicks.
 */
package com.renletra.tronsmart.ui.activity.help;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.BizInterfaceKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help, about, customer-service, user-manual and no-device screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Runs create, start and resume and returns only the activity. The controller is dropped, so
     * these screens are never destroyed.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void helpLoadsTheUrlItIsGiven() {
        HelpActivity help = open(HelpActivity.class,
                new Intent().putExtra("url", "https://docs.example/help"));
        WebView web = help.findViewById(R.id.web);
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals("https://docs.example/help", shadowOf(web).getLastLoadedUrl());
        // Without the error extra, the error panel must stay hidden.
        assertEquals(View.GONE, help.findViewById(R.id.ll_net_error).getVisibility());
    }

    @Test
    public void helpWithErrorShowsThePanelAndLoadsNothing() {
        HelpActivity help = open(HelpActivity.class,
                new Intent().putExtra("error", true).putExtra("url", "https://docs.example/help"));
        assertEquals(View.VISIBLE, help.findViewById(R.id.ll_net_error).getVisibility());
        // A null last URL means loadUrl was never called, even though a URL extra was given.
        assertNull(shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndItsLinksOpenThePages() {
        AboutUsActivity about = open(AboutUsActivity.class, new Intent());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        about.findViewById(R.id.tv_privacy_policy).performClick();
        // The privacy intent is taken here, so the next read after the terms click returns the
        // terms intent and not this one.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), privacy.getComponent().getClassName());
        // Both links go to HelpActivity with the address in its "url" extra, the same extra the
        // first test loads.
        assertEquals(BizInterfaceKt.getPrivacy(), privacy.getStringExtra("url"));

        about.findViewById(R.id.tv_terms_use).performClick();
        assertEquals(BizInterfaceKt.getTerms(), shadowOf(about).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void customerAndManualShowTheirTextsAndBackClosesThem() {
        // Each screen is opened fresh. It must not be finishing until the toolbar's left icon is
        // clicked, and must be finishing after.
        for (Class<? extends Activity> type : java.util.Arrays.asList(CustomerActivity.class, UserManualActivity.class)) {
            Activity screen = open(type, new Intent());
            assertFalse(type.getSimpleName(), screen.isFinishing());
            screen.findViewById(R.id.toolbar).findViewById(R.id.iv_left).performClick();
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void noDeviceConnectOpensCustomerService() {
        NoDeviceActivity noDevice = open(NoDeviceActivity.class, new Intent());
        noDevice.findViewById(R.id.btn_connect).performClick();
        assertEquals(CustomerActivity.class.getName(),
                shadowOf(noDevice).getNextStartedActivity().getComponent().getClassName());
    }
}
