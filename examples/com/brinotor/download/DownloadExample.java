/*
 * Runs one download the way an app would and prints each listener event. A FileServer hosts the
 * file, a DownloadEntity and a DownloadFileConfiguration describe it, and a DownloadTask runs on a
 * thread of its own while an anonymous DownloadListener prints each status, total size, progress,
 * error and finish. The main thread joins that thread before it prints the file's length, so the
 * server stays open for the whole download.
 */
package com.brinotor.download;

import com.brinotor.common.callback.DownloadListener;
import com.brinotor.download.core.DownloadFileConfiguration;
import com.brinotor.download.core.DownloadTask;
import com.brinotor.download.core.config.DownloadContext;
import com.brinotor.download.entities.DownloadEntity;
import com.brinotor.download.exception.DownloadException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the download library as an app does: serves a small file locally and downloads it with a
 * DownloadTask on a thread of its own, printing what the listener hears.
 * Run: mvn -B test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        try (FileServer server = new FileServer(200 * 1024)) {
            File folder = Files.createTempDirectory("downloads").toFile();
            DownloadEntity entity = new DownloadEntity();
            entity.setId("chapter-1");
            entity.setUrl(server.url("/redirect"));
            entity.setName("chapter-1.zip");
            // The path is the folder plus "/chapter-1.zip", so it keeps the "/" that
            // DownloadEntity requires of a path.
            entity.setPath(folder + "/chapter-1.zip");
            DownloadFileConfiguration configuration = new DownloadFileConfiguration(entity);
            // Sends the bytes to a ".downloading" file beside the path first, instead of writing
            // straight to the path.
            configuration.setDownloadTmp(true);
            configuration.setReferer("http://reader.local/");

            DownloadListener listener = new DownloadListener() {
                public void onStatusChanged(DownloadFileConfiguration c, int status) {
                    System.out.println("status   " + status);
                }

                public void onTotalSize(DownloadFileConfiguration c, long totalSize) {
                    System.out.println("size     " + totalSize);
                }

                public void onProgress(DownloadFileConfiguration c, long totalSize, long currentSize) {
                    System.out.println("progress " + currentSize + "/" + totalSize);
                }

                public void onError(DownloadFileConfiguration c, DownloadException e) {
                    System.out.println("error    " + e.getCode() + " " + e.getMessage());
                }

                public void onFinished(DownloadFileConfiguration c, int status) {
                    System.out.println("finished " + status);
                }
            };
            // DownloadContext supplies the application Context and 5000 ms connect and read
            // timeouts.
            Thread thread = new Thread(new DownloadTask(new DownloadContext(RuntimeEnvironment.getApplication(), 5000, 5000),
                    configuration, listener));
            thread.start();
            // join blocks until the task's run returns, so the length printed below is the
            // finished file's and not a partial one.
            thread.join();
            // A file that does not exist prints a length of 0, because File.length returns 0 for
            // it.
            System.out.println("file     " + entity.getPath() + ", " + new File(entity.getPath()).length() + " bytes");
        }
    }
}
