/*
 * Serves a three-row, tab-separated languages.tsv through HomeActivityTest.serve and checks that
 * LanguageActivity lists only codes the app supports. It also checks that the list is cached in
 * shared preferences, and that choosing a language switches the locale and restarts HomeActivity.
 * It borrows serve, prefs, next and await as static helpers from other test classes.
 */
package com.renletra.tronsmart.ui.activity.help;

import androidx.recyclerview.widget.RecyclerView;

import com.renletra.tronsmart.App;
import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.server.ApiServer;
import com.renletra.tronsmart.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static com.renletra.tronsmart.ui.activity.HomeActivityTest.serve;
import static com.renletra.tronsmart.ui.activity.StartScreensTest.next;
import static com.renletra.tronsmart.ui.activity.StartScreensTest.prefs;
import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The language list from the API stand-in, which also offers a language the app does not support (pt). */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // Of the three codes sent, en and de are expected to be shown and pt dropped, which is why
        // the tests wait for a count of 2.
        server = serve("languages.tsv", "en\tEnglish\tEnglish\tEnglish\ten-US\npt\tPortuguese\tPortuguês\tPortuguese\tpt-PT\n"
                + "de\tGerman\tDeutsch\tGerman\tde-DE\n");
    }

    @After
    public void stop() {
        server.stop();
        // Cleared here because the screens would otherwise keep using the address of the stopped
        // server.
        System.clearProperty("api.base");
    }

    private static RecyclerView list(LanguageActivity activity) {
        return activity.findViewById(R.id.recycle);
    }

    @Test
    public void listComesFromTheServerFilteredToSupportedCodesAndIsCached() throws Exception {
        RecyclerView list = list(Robolectric.setupActivity(LanguageActivity.class));
        await(() -> list.getAdapter().getItemCount() == 2);
        String cached = prefs().getString("key_language_list", "");
        // The cached text is checked for the JSON-quoted codes, so a code appearing only inside a
        // name does not count.
        assertTrue(cached, cached.contains("\"de\"") && cached.contains("\"en\""));
        assertFalse(cached, cached.contains("\"pt\""));

        server.stop();
        // There is no await after the server stops, so the two items must be there right after
        // setup, which means they come from the cached list.
        assertEquals(2, list(Robolectric.setupActivity(LanguageActivity.class)).getAdapter().getItemCount());
    }

    @Test
    public void choosingOneSavesItAndRestartsHomeInIt() throws Exception {
        // HomeActivity is opened first so the test can see the language change finish it.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        LanguageActivity activity = Robolectric.setupActivity(LanguageActivity.class);
        RecyclerView list = list(activity);
        // After filtering, the rows keep the server's order (en, then de), so position 1 is
        // German.
        await(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals("de", prefs().getString("key_language", null));
        assertEquals("de", App.getLanguage());
        assertEquals(Locale.GERMAN, Locale.getDefault());
        // The locale must change in the application's resource configuration as well as in the JVM
        // default.
        assertEquals(Locale.GERMAN, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        assertTrue("the old home closes", home.isFinishing());
        // A fresh HomeActivity must be started, and the language screen closes itself too.
        assertEquals(HomeActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }
}
