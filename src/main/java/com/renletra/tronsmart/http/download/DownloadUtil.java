/*
 * Streams an HTTP response body to a temporary file in the download directory, then renames it to
 * the name that checkFile and getDownloadFile look up. Along the way it reports start, progress,
 * finish or failure to a DownloadListener. FileDownloadRun wraps the same call in a Runnable, so
 * the listener callbacks fire on whatever thread runs it.
 */
package com.renletra.tronsmart.http.download;

import com.renletra.tronsmart.utils.FileUtils;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadUtil {
    /**
     * These are mutable statics, and FILE_NAME sets both the rename target and the lookup name, so
     * the two agree only while it stays unchanged between a download and a check.
     */
    public static String FILE_DOWN_NAME = "default";
    public static String FILE_NAME = "1.1.bin";

    public static boolean checkFile() {
        // The lookup appends ".bin" to FILE_NAME, which gives "1.1.bin.bin" with the default
        // value.
        File file = FileUtils.findFile(FileUtils.getDownloadDir(), FILE_NAME + ".bin");
        return file != null;
    }
    public static File getDownloadFile() {
        return FileUtils.findFile(FileUtils.getDownloadDir(), FILE_NAME + ".bin");
    }

    public static void writeResponseBodyToDisk(ResponseBody body, DownloadListener listener) {
        if (listener != null)
            listener.onStart();
        InputStream is = null;
        OutputStream os = null;
        // The directory is created before the FileOutputStream opens, because opening a file in a
        // missing directory throws.
        FileUtils.createDir(FileUtils.getDownloadDir());
        try {
            File file = new File(FileUtils.getDownloadDir(), FILE_DOWN_NAME);

            byte[] buffer = new byte[4096];

            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            is = body.byteStream();
            os = new FileOutputStream(file);

            while (true) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }

                os.write(buffer, 0, read);

                // For a content length of 10000, reads of 4096, 4096 and 1808 bytes report 40, 81
                // and 100. The long arithmetic keeps 100 * bytes from overflowing.
                fileSizeDownloaded += read;
                // No progress when the length is unknown (-1, e.g. a chunked response).
                if (listener != null && fileSize > 0)
                    listener.onProgress((int) (100 * fileSizeDownloaded / fileSize));

            }

            file.renameTo(new File(FileUtils.getDownloadDir(), FILE_NAME + ".bin"));
            File downloaded = new File(FileUtils.getDownloadDir(), FILE_NAME + ".bin");
            if (listener != null)
                listener.onFinish(downloaded.getPath());
            os.flush();
        } catch (IOException e) {
            // Any IOException from reading or writing lands here, so onFinish is not called for
            // that download.
            if (listener != null)
                listener.onFailure();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // close failures are ignored
            }
        }
    }

    /**
     * 文件下载的子线程
     */
    public static class FileDownloadRun implements Runnable {
        public Response<ResponseBody> mResponseBody;
        public DownloadListener mDownloadApkListener;

        public FileDownloadRun(Response<ResponseBody> responseBody, DownloadListener downloadApkListener) {
            mResponseBody = responseBody;
            mDownloadApkListener = downloadApkListener;
        }

        @Override
        public void run() {
            // The result of body() is passed straight through, so the Response must carry a body.
            DownloadUtil.writeResponseBodyToDisk(mResponseBody.body(), mDownloadApkListener);
        }
    }
}
