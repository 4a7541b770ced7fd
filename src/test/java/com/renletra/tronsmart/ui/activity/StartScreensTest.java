/*
 * Drives the launcher and the agreement screen under Robolectric and checks which screen each one
 * starts next, using the same private preferences file the app reads. prefs and next are public
 * static helpers that AirScreensTest imports. next consumes the started intent from the activity's
 * shadow, so each call sees a later start. Preferences written in one test do not carry into the
 * next, because Robolectric gives each test a fresh application.
 */
package com.renletra.tronsmart.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.BizInterfaceKt;
import com.renletra.tronsmart.ui.activity.help.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher (SplashActivity) and the agreement screen (EntryActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Opens the preferences file by name on the Robolectric application, so values written here
     * are the ones the activities read when they open the same file.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE);
    }

    /**
     * Removes the next started intent from the shadow's queue. If nothing was started,
     * getComponent is called on null and the test fails with a NullPointerException.
     */
    public static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashAppliesSavedLanguageAndOpensAgreementOnFirstRunHomeAfter() {
        // commit writes synchronously, so the launcher set up on the next line already finds the
        // language.
        prefs().edit().putString("key_language", "zh-CN").commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Both the JVM default locale and the application's resource configuration must carry the
        // saved language.
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        assertEquals(Locale.SIMPLIFIED_CHINESE,
                RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        // No key_first_open is stored yet, so the launcher treats the run as the first one.
        assertEquals(EntryActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        // The language is still stored here; only the first-open flag changes for the second
        // launch.
        prefs().edit().putBoolean("key_first_open", false).commit();
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(HomeActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreementLinksOpenTermsAndPrivacy() {
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        TextView content = entry.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Each row pairs the visible link text with the URL the help screen must receive.
        for (String[] link : new String[][]{{entry.getString(R.string.terms), BizInterfaceKt.getTerms()},
                {entry.getString(R.string.privacy), BizInterfaceKt.getPrivacy()}}) {
            // The span covering the link text's first character is the one clicked. The text must
            // appear in the content, because indexOf returning -1 would give an invalid range.
            int at = text.toString().indexOf(link[0]);
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);
            Intent help = shadowOf(entry).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertEquals(link[1], help.getStringExtra("url"));
        }
    }

    @Test
    public void continueStoresTheChoiceAndOpensHome() {
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        entry.findViewById(R.id.btn_continue).performClick();
        // The default of true makes this pass only if the continue button wrote false.
        assertFalse(prefs().getBoolean("key_first_open", true));
        assertEquals(HomeActivity.class.getName(), next(entry));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheApp() {
        EntryActivity entry = Robolectric.setupActivity(EntryActivity.class);
        // setupActivity has already run the screen's creation, where it asked for permissions; the
        // last request supplies the code and the names to answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(entry).getLastRequestedPermission();
        assertFalse(entry.isFinishing());
        // One result per requested permission, all denied, passed straight to the callback as the
        // system would.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        entry.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(entry.isFinishing());
    }
}
