/*
 * Exercises DownloadTask end to end against a FileServer that is recreated for each test. Each
 * test builds an entity under a temporary folder and wraps it in a configuration with downloadTmp
 * on and a Referer, then runs the task on a new thread. The listener records into an Events
 * object, and most tests join that thread for up to 20 s before asserting. Together the tests pin
 * down the status order, the error code for each kind of failure, the temp file and its rename,
 * resume by Range, segmented writes, pause and cancel, and writing through a document folder.
 */
package com.brinotor.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.brinotor.common.callback.DownloadListener;
import com.brinotor.common.util.FileUtils;
import com.brinotor.download.core.DownloadFileConfiguration;
import com.brinotor.download.core.DownloadTask;
import com.brinotor.download.core.config.DownloadContext;
import com.brinotor.download.entities.DownloadEntity;
import com.brinotor.download.exception.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** DownloadTask run on a thread, as a caller of the library runs it, against a local file host. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FileServer server;

    /** What the listener saw, and whether the ".downloading" file held the bytes at the start. */
    static class Events implements DownloadListener {
        /**
         * Copy-on-write lists and volatile fields are used because the download's threads write
         * them while the test thread reads them.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        final String path;
        volatile boolean viaTemp;
        volatile long progress;
        /**
         * -1 means onFinished has not been called yet, since the statuses run from 0 to 6.
         */
        volatile int finished = -1;
        Thread thread;

        Events(String path) {
            this.path = path;
        }

        public void onStatusChanged(DownloadFileConfiguration c, int status) {
            statuses.add(status);
        }

        public void onTotalSize(DownloadFileConfiguration c, long totalSize) {
            // Sampled when the total size becomes known. It is true only if the bytes are heading
            // to ".downloading" and the final path does not exist yet.
            viaTemp = new File(path + ".downloading").exists() && !new File(path).exists();
        }

        public void onProgress(DownloadFileConfiguration c, long totalSize, long currentSize) {
            progress = currentSize;
        }

        public void onError(DownloadFileConfiguration c, DownloadException e) {
            errors.add(e.getCode());
        }

        public void onFinished(DownloadFileConfiguration c, int status) {
            finished = status;
        }
    }

    @Before
    public void startServer() throws IOException {
        server = new FileServer(64 * 1024);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private DownloadEntity entity(String url, String name) {
        DownloadEntity entity = new DownloadEntity();
        entity.setId(name);
        entity.setUrl(url);
        entity.setName(name);
        entity.setPath(folder.getRoot() + "/" + name);
        return entity;
    }

    private Events start(DownloadEntity entity, Consumer<DownloadFileConfiguration> setup) {
        DownloadFileConfiguration configuration = new DownloadFileConfiguration(entity);
        configuration.setDownloadTmp(true);
        configuration.setReferer("http://reader.local/chapter");
        // setup runs after the defaults, so a test can override downloadTmp or the Referer.
        setup.accept(configuration);
        Events events = new Events(entity.getPath());
        events.thread = new Thread(new DownloadTask(new DownloadContext(RuntimeEnvironment.getApplication(), 5000, 5000), configuration, events));
        events.thread.start();
        return events;
    }

    private Events download(DownloadEntity entity, Consumer<DownloadFileConfiguration> setup) throws InterruptedException {
        Events events = start(entity, setup);
        // The 20000 ms bound keeps a hung task from stalling the suite; on timeout, the asserts
        // see whatever events had arrived.
        events.thread.join(20000);
        return events;
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void singleDownloadFollowsTheRedirectWritesTempThenRenames() throws Exception {
        DownloadEntity entity = entity(server.url("/redirect"), "a.bin");
        entity.setHeaders(Collections.singletonMap("X-Token", "t-1"));
        entity.setUserId("u1");
        Events events = download(entity, c -> { });

        // Expects the statuses 3 (waiting), 0 (downloading) and 4 (complete), in that order and
        // nothing else.
        assertEquals(Arrays.asList(3, 0, 4), events.statuses);
        assertEquals(4, events.finished);
        assertTrue(events.viaTemp);
        assertEquals(server.data.length, events.progress);
        // The expected file is the served data followed by the two bytes 'u' and '1', the entity's
        // user id, so the task must append the user id after the body.
        byte[] expected = Arrays.copyOf(server.data, server.data.length + 2);
        expected[server.data.length] = 'u';
        expected[server.data.length + 1] = '1';
        assertArrayEquals(expected, read(entity.getPath()));
        assertFalse(new File(entity.getPath() + ".downloading").exists());
        // Checks that both the entity's headers and the configuration's Referer reached the server
        // on the last request.
        assertEquals("t-1", server.lastHeaders.getFirst("X-Token"));
        assertEquals("http://reader.local/chapter", server.lastHeaders.getFirst("Referer"));
    }

    @Test
    public void eachFailureEndsInOneErrorWithItsCode() throws Exception {
        // Pairs each failing URL with its expected code: /noloc gives 2, a string that is not a
        // URL gives 9, /missing gives 0 (HTTP status), and /json gives 11.
        String[] urls = {server.url("/noloc"), "not a url", server.url("/missing"), server.url("/json")};
        int[] codes = {2, 9, 0, 11};
        for (int i = 0; i < urls.length; i++) {
            DownloadEntity entity = entity(urls[i], "f" + i);
            // Only the /json case sets json, so only that case is held to the rule of a non-empty
            // "response".
            entity.setJson(urls[i].endsWith("/json"));
            Events events = download(entity, c -> { });
            assertEquals(urls[i], Collections.singletonList(codes[i]), events.errors);
            // Each failure yields exactly one error and finishes with status 6.
            assertEquals(6, events.finished);
        }
    }

    @Test
    public void afterThreeFailuresTheBytesGoStraightToThePath() throws Exception {
        DownloadEntity entity = entity(server.url("/file"), "b.bin");
        // With a failure count of 3, the task must write straight to the path even though
        // downloadTmp is on.
        Events events = download(entity, c -> c.setFailureCount(3));
        assertFalse(events.viaTemp);
        assertArrayEquals(server.data, read(entity.getPath()));
    }

    @Test
    public void resumeAsksForTheRestAndAppendsIt() throws Exception {
        DownloadEntity entity = entity(server.url("/file"), "c.bin");
        // Leaves the first 1000 bytes as a partial file and marks the entity resumable (status 5).
        // The task must then request "bytes=1000-" and append the rest.
        try (FileOutputStream partial = new FileOutputStream(entity.getPath() + ".downloading")) {
            partial.write(server.data, 0, 1000);
        }
        entity.setStatus(5);
        Events events = download(entity, c -> { });

        assertEquals("bytes=1000-", server.lastHeaders.getFirst("Range"));
        assertEquals(4, events.finished);
        assertArrayEquals(server.data, read(entity.getPath()));
    }

    @Test
    public void segmentedDownloadFillsOneFileAndRenamesIt() throws Exception {
        DownloadEntity entity = entity(server.url("/file"), "d.bin");
        // Three segments fill one file, and the reported progress must equal the data's length, so
        // the task sums the counts of all segments.
        Events events = download(entity, c -> c.setDownloadTaskSize(3));

        assertEquals(4, events.finished);
        assertEquals(server.data.length, events.progress);
        assertArrayEquals(server.data, read(entity.getPath()));
        assertFalse(new File(entity.getPath() + ".downloading").exists());
    }

    @Test
    public void segmentedDownloadOfUnknownLengthEndsInAnError() throws Exception {
        DownloadEntity entity = entity(server.url("/unsized"), "h.bin");
        entity.setStatus(5);
        // Status 5 with two segments against a body of unknown length must end the thread with a
        // single code 11 error rather than hang.
        Events events = download(entity, c -> c.setDownloadTaskSize(2));

        assertFalse(events.thread.isAlive());
        assertEquals(Collections.singletonList(11), events.errors);
        assertEquals(6, events.finished);
    }

    @Test
    public void pauseKeepsThePartialFileAndCancelDeletesItEvenOfUnknownLength() throws Exception {
        String[] paths = {"/file", "/file", "/unsized"};
        int[] statuses = {1, 2, 2};
        for (int i = 0; i < paths.length; i++) {
            int status = statuses[i];
            // A fresh latch each round, counted down only after the status is set below.
            server.gate = new CountDownLatch(1);
            DownloadEntity entity = entity(server.url(paths[i]), "e" + i);
            File partial = new File(entity.getPath() + ".downloading");
            Events events = start(entity, c -> { });
            // Polls at most 250 × 20 ms = 5 s until the partial file holds half the data, so the
            // status change lands mid-download.
            for (int wait = 0; wait < 250 && partial.length() < server.data.length / 2; wait++) {
                Thread.sleep(20);
            }
            entity.setStatus(status);
            server.gate.countDown();
            events.thread.join(20000);

            assertEquals(paths[i], status, (int) events.statuses.get(events.statuses.size() - 1));
            // A pause must leave a ".downloading" file shorter than the data, and a cancel must
            // leave none. Neither may create the final file.
            assertEquals(status == 1, partial.exists() && partial.length() < server.data.length);
            assertFalse(new File(entity.getPath()).exists());
        }
    }

    @Test
    public void sdcardFolderIsWrittenThroughDocumentFile() throws Exception {
        // Reporting the storage as mounted makes isSdcardWriteEnabled return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = folder.newFolder("sdcard");
        DownloadEntity entity = entity(server.url("/file"), "p1.jpg");
        // A file Uri for a plain folder. The test expects the download at sdcard/Manga/7/9/p1.jpg,
        // the nesting that createDocumentFile builds, with no ".downloading" left there.
        entity.setUri(Uri.fromFile(sdcard));
        entity.setSdcardDown("Manga");
        entity.setMangaId(7);
        entity.setSectionId(9);
        Events events = download(entity, c -> { });

        assertEquals(4, events.finished);
        assertArrayEquals(server.data, read(sdcard + "/Manga/7/9/p1.jpg"));
        assertFalse(new File(sdcard + "/Manga/7/9/p1.jpg.downloading").exists());
    }

    @Test
    public void fileUtilsCopiesAndCleansUp() throws Exception {
        File from = folder.newFile("from");
        Files.write(from.toPath(), server.data);
        String to = folder.getRoot() + "/to";
        assertTrue(FileUtils.copyFile(from.getPath(), to));
        assertArrayEquals(server.data, read(to));
        // Copying from a file that does not exist returns false instead of throwing.
        assertFalse(FileUtils.copyFile(folder.getRoot() + "/none", to));

        File leftover = folder.newFile("g.bin.downloading");
        // cleanUp takes the final path and deletes that path plus ".downloading".
        FileUtils.cleanUp(folder.getRoot() + "/g.bin");
        assertFalse(leftover.exists());
    }
}
