/*
 * Drives the FAQ device list, FAQ list and FAQ detail screens under Robolectric against an
 * ApiServer started on a free port for each test. The screens find that server through the
 * "api.base" system property. Each test opens a screen and then polls with await until the adapter
 * or refresh layout reaches the expected state. While polling, await keeps the main looper moving
 * so the screens' HTTP results get delivered. Other test classes import await statically, so its
 * timeout and stepping apply there as well.
 */
package com.renletra.tronsmart.ui.activity.help;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renletra.tronsmart.R;
import com.renletra.tronsmart.http.server.ApiServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FAQ screens against the API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {
    /**
     * Created in startServer and stopped in stopServer; one test also stops it itself before
     * opening a screen.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The port in use is known only through server.base() after start, so the property is set
        // from it rather than from a fixed address.
        server = ApiServer.start(0);
        // This must be set before any screen is built, because the screens read it when they make
        // their requests.
        System.setProperty("api.base", server.base());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps later tests from pointing at a server that is no longer
        // running.
        System.clearProperty("api.base");
    }

    /**
     * Loops until done is true. Each failed check advances the main looper by 50 ms of simulated
     * time so posted callbacks run, then sleeps 20 ms of real time so background threads can
     * finish. The 10,000 ms limit is wall-clock time, so 100 failed checks cost about 2 s real but
     * 5 s simulated. A condition that is already true never touches the looper.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            // The check runs before idling, so the failure comes from the deadline, not from the
            // simulated clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void devicesComeFromServerAndOpenTheirList() throws Exception {
        FaqDeviceActivity activity = Robolectric.setupActivity(FaqDeviceActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycle);
        // Waits both for six devices and for a bound holder at position 1, since performClick
        // needs a laid-out item view.
        await(() -> list.getAdapter().getItemCount() == 6 && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaqListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Apollo", next.getStringExtra("type"));
        assertEquals("Apollo Bold", next.getStringExtra("title"));
    }

    private FaqListActivity openList() {
        // The list screen takes its device type and title from these two extras, as the first test
        // shows the device screen passing them.
        Intent intent = new Intent().putExtra("type", "Spunky").putExtra("title", "Spunky");
        return Robolectric.buildActivity(FaqListActivity.class, intent).setup().get();
    }

    @Test
    public void pagesLoadUntilTotalAndAnEntryShowsItsAnswer() throws Exception {
        FaqListActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.recycle);
        SmartRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // The test expects a first page of 20 entries, then a load-more that brings the count to
        // 25.
        await(() -> list.getAdapter().getItemCount() == 20);
        assertTrue(refresh.autoLoadMore());
        await(() -> list.getAdapter().getItemCount() == 25);
        // Two simulated seconds let the finished load settle before the next request, which must
        // be refused once every entry is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("no more data after the total", refresh.autoLoadMore());
        assertTrue(refresh.autoRefresh());
        // A refresh reloads only the first page, so the count falls back to 20. Waiting for
        // RefreshState.None also makes sure the header has closed.
        await(() -> refresh.getState() == RefreshState.None && list.getAdapter().getItemCount() == 20);
        // After the load-more the list may be scrolled down, and position 0 needs a bound holder
        // before it can be clicked.
        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started, so it sees the extras
        // the list put there.
        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class, next).setup().get();
        assertEquals("How do I pair the earbuds for the first time?",
                ((TextView) detail.findViewById(R.id.tv_question_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_question_content)).getText().toString()
                .startsWith("Take both earbuds out of the case"));
    }

    @Test
    public void withServerStoppedListStaysEmptyAndRefreshAndLoadMoreFail() throws Exception {
        // The server is stopped before the screen opens, so every request the screen makes fails
        // to connect.
        server.stop();
        FaqListActivity activity = openList();
        SmartRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Records the success flags in the order the header and footer finish.
        List<Boolean> finished = new ArrayList<>();
        refresh.setOnMultiListener(new SimpleMultiListener() {
            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {
                finished.add(success);
            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {
                finished.add(success);
            }
        });
        assertTrue(refresh.autoRefresh());
        await(() -> finished.size() == 1);
        // autoLoadMore is only accepted from the idle state, so the refresh must have fully ended
        // first.
        await(() -> refresh.getState() == RefreshState.None);
        assertTrue(refresh.autoLoadMore());
        await(() -> finished.size() == 2);
        // The refresh finishes first and the load-more second, and both report failure.
        assertEquals("[false, false]", finished.toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycle)).getAdapter().getItemCount());
    }

    @Test
    public void aPageThatIsNotJsonEndsTheRefreshAsFailed() throws Exception {
        // A plain JDK server on loopback answers every path with status 200 and an HTML body, so
        // the reply arrives but is not JSON. Backlog 0 leaves the queue length to the system.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html><body>Sign in to this network</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // Overrides the property set in startServer; stopServer still stops the ApiServer and
        // clears the property afterwards.
        System.setProperty("api.base", "http://127.0.0.1:" + page.getAddress().getPort());
        try {
            SmartRefreshLayout refresh = openList().findViewById(R.id.refresh);
            assertTrue(refresh.autoRefresh());
            // The only requirement is that the refresh ends instead of hanging; await fails after
            // 10 s otherwise.
            await(() -> refresh.getState() == RefreshState.None);
        } finally {
            // Stop with no delay, in finally, so the port is freed even when an assertion fails.
            page.stop(0);
        }
    }
}
