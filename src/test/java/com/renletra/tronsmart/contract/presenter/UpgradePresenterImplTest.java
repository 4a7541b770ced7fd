/*
 * Runs the firmware path end to end. A local ApiServer answers the version query, and the answer's
 * version and download URL feed UpgradePresenterImpl. Its onDownloadSuccess must return a file
 * named after the version that holds the same bytes as the reference file under stubs.
 */
package com.renletra.tronsmart.contract.presenter;

import com.renletra.tronsmart.contract.OtaPresenter;
import com.renletra.tronsmart.contract.OtaView;
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo;
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo;
import com.renletra.tronsmart.http.download.DownloadUtil;
import com.renletra.tronsmart.http.mode.InfoModeKt;
import com.renletra.tronsmart.http.proxy.HttpCallBack;
import com.renletra.tronsmart.http.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.renletra.tronsmart.ui.activity.help.FaqActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A firmware file named by the server's firmware answer is downloaded and renamed <version>.bin. */
@RunWith(RobolectricTestRunner.class)
public class UpgradePresenterImplTest {

    @Test
    public void firmwareIsDownloadedAsVersionBin() throws Exception {
        // Port 0 takes any free port. api.base tells the app where to send requests, and the
        // finally block clears it so later tests do not reach a stopped server.
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.base", server.base());
        try {
            List<UpgradeInfo> info = new ArrayList<>();
            InfoModeKt.getVersionInfo("test", new HttpCallBack<BaseInfo<UpgradeInfo>>() {
                @Override
                public void onSuccess(BaseInfo<UpgradeInfo> result) {
                    info.add(result.data);
                }

                @Override
                public void onFailure(int code, String msg) {
                }
            });
            // The query answers asynchronously, so the test waits for the success callback before
            // reading the result.
            await(() -> !info.isEmpty());
            // Set before the download so the result is named after the version, 2.5 giving
            // 2.5.bin.
            DownloadUtil.FILE_NAME = info.get(0).version;
            List<String> done = new ArrayList<>();
            // The presenter arrives through the view's setPresenter callback before the
            // constructor returns; a one-element array lets the anonymous class store it.
            OtaPresenter[] presenter = new OtaPresenter[1];
            new UpgradePresenterImpl(new OtaView() {
                public void setPresenter(OtaPresenter p) {
                    presenter[0] = p;
                }

                public void showNetError() {
                }

                public void resetProgress() {
                }

                public void onDownloadProgress(int percent) {
                }

                public void setProgressValue(int process) {
                }

                public void onDownloadSuccess(String file) {
                    done.add(file);
                }

                public void onFileDownloaded(String file) {
                }

                public void onDownloadFailed() {
                }

                public void onDownloadFailure() {
                }
            });
            // Downloading the URL from the server's answer ends in onDownloadSuccess with the
            // file's path, which the checks below read.
            presenter[0].download(info.get(0).downloadUrl);
            await(() -> !done.isEmpty());
            File file = new File(done.get(0));
            assertEquals("2.5.bin", file.getName());
            assertEquals(DownloadUtil.getDownloadFile(), file);
            assertArrayEquals(Files.readAllBytes(new File("stubs/com/renletra/tronsmart/http/server/firmware/spunky-2.5.bin").toPath()),
                    Files.readAllBytes(file.toPath()));
        } finally {
            server.stop();
            System.clearProperty("api.base");
        }
    }
}
