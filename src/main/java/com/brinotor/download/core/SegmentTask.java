/*
 * Runs as its own thread for one byte range of a DownloadTask. It connects to the entity's URL
 * with the entity's headers, the task's timeouts, the Referer and a Range header, and it requires
 * a 206 reply before copying the body into the shared ".downloading" file at offset start. Every
 * call back into the task goes through report, which holds the task's monitor, so two segments
 * never call the task at once.
 */
package com.brinotor.download.core;

import com.brinotor.download.exception.DownloadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One segment of a segmented download: fetches bytes start..end with a Range request and writes
 * them at that offset of the task's ".downloading" file. It stops when the entity is paused or
 * cancelled.
 */
public class SegmentTask extends Thread {
    private final DownloadTask task;
    private final String localUrl;
    private final long start;
    private final long end;
    private final int index;

    public SegmentTask(DownloadTask task, String localUrl, long start, long end, int index) {
        this.task = task;
        this.localUrl = localUrl;
        this.start = start;
        this.end = end;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.mEntity.getUrl()).openConnection();
            Map<String, String> headers = task.mEntity.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            conn.setConnectTimeout(task.mContext.getConnectTimeout());
            conn.setReadTimeout(task.mContext.getReadTimeout());
            conn.setRequestProperty("Referer", task.mFileConfig.getReferer());
            // The HTTP range end is inclusive, so start 0 and end 999 asks for 1000 bytes.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            int respCode = conn.getResponseCode();
            // Any status other than 206 is reported as code 0, and the segment ends without
            // writing. This includes a 200 that carries the whole file.
            if (respCode != HttpURLConnection.HTTP_PARTIAL) {
                report(() -> task.onError(index, new DownloadException(0, "response status error code:" + respCode)));
                return;
            }
            long current = 0;
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile raf = new RandomAccessFile(localUrl + ".downloading", "rw")) {
                raf.seek(start);
                byte[] buffer = new byte[4096];
                int readBytes;
                while ((readBytes = in.read(buffer)) > 0) {
                    // The status is checked before each write. Status 1 or 2 returns at once, with
                    // no completion or error report for this segment.
                    int status = task.mEntity.getStatus();
                    if (status == 1 || status == 2) {
                        return;
                    }
                    raf.write(buffer, 0, readBytes);
                    current += readBytes;
                    // current changes on every pass, so the lambda captures a final copy. The
                    // value sent is the segment's running total, not the size of the chunk.
                    long progress = current;
                    report(() -> task.onSegmentProgress(index, progress));
                }
            }
            // Reached only when the stream ends; the segment then reports status 4 for its index.
            report(() -> task.onTaskStatusChanged(index, 4));
        } catch (IOException e) {
            // Connection, read and write failures all become code 2, carrying the exception's
            // message.
            report(() -> task.onError(index, new DownloadException(2, e.getMessage())));
        }
    }

    /** The segments report one at a time, so the task sees each count and completion whole. */
    private void report(Runnable call) {
        synchronized (task) {
            call.run();
        }
    }
}
