/*
 * Downloads one entity's URL to its local path, either as one streamed request or split into byte
 * ranges fetched by SegmentTask threads. The constructor registers the task and its configuration
 * with DownloadManager and sets status 3. run() then follows redirects, decides whether an
 * existing partial file can be resumed with a Range header, and checks the response code. It hands
 * off to startSingleTask or startMultiTask and waits until mFinished, mRetryable or a status of 1,
 * 2 or 6 ends it. Segments report back through the TaskCallback methods, which share mDoneFlags
 * and mSegmentProgress with startMultiTask. The entity status is read again between most steps, so
 * status changes made elsewhere while the task runs take effect at the next check.
 */
package com.brinotor.download.core;

import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.brinotor.common.callback.DownloadListener;
import com.brinotor.common.callback.TaskCallback;
import com.brinotor.common.util.FileUtils;
import com.brinotor.download.core.config.DownloadContext;
import com.brinotor.download.entities.DownloadEntity;
import com.brinotor.download.exception.DownloadException;
import com.brinotor.http.util.FastJsonTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 功能描述: 下载任务
 */
public class DownloadTask implements Runnable, TaskCallback {

    /**
     * Upper bound on redirect hops followed in run(); because the counter is incremented before
     * the comparison, the eleventh redirect response ends the task with an error.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * HttpURLConnection has no constants for 307 and 308, so they are named here for
     * isRedirectCode.
     */
    private static final int REDIRECT_TEMPORARY = 307;
    private static final int REDIRECT_PERMANENT = 308;

    /** 状态监听 */
    private DownloadListener mListener;
    /**
     * Supplies the connect and read timeouts and the Android Context used for SD card access.
     */
    protected DownloadContext mContext;
    /** 是任务完成 标志 */
    private boolean mFinished = false;
    /** 下载配置信息 */
    protected DownloadFileConfiguration mFileConfig;
    /** 下载是否失败 */
    private boolean mRetryable = false;
    /** 下载实体 */
    protected DownloadEntity mEntity;
    /**
     * 子任务状态标志
     */
    private boolean[] mDoneFlags;
    /**
     * 子任务进度
     */
    private long[] mSegmentProgress;

    /**
     * The task is registered under the entity id before anything else, so DownloadManager can look
     * it up while the constructor is still running.
     */
    public DownloadTask(DownloadContext context, DownloadFileConfiguration configuration, DownloadListener listener) {
        this.mListener = listener;
        this.mContext = context;
        this.mFileConfig = configuration;
        this.mEntity = configuration.getDownloadEntity();
        DownloadManager.getInstance().putTask(this.mEntity.getId(), this);
        if (mEntity.getStatus() == 5) {
            /** 暂停的情况，该任务会继续下载 **/
            configuration.setResume(true);
        }
        // Compared before setStatus on the next line; setting the status first would mean the
        // listener is never told of the change.
        updateStatusIfChanged(configuration, listener, 3);
        mEntity.setStatus(3);
        DownloadManager.getInstance().registerConfig(configuration);
    }

    @Override
    public void run() {
        // Status 1 or 2 found at the start is only passed on to the listener and nothing is
        // fetched; every exit, including the early returns, reaches the finally block.
        try {
            if (this.mEntity.getStatus() == 5) {
                this.mFileConfig.setResume(true);
            }
            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig, 1);
            } else if (2 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig, 2);
            } else {
                // prepareSavePath also creates the parent directory of the entity path.
                String localUrl = prepareSavePath();
                String url = mEntity.getUrl();
                // 处理重定向
                HttpURLConnection conn;
                int respCode;
                boolean needRedirect;
                int redirects = 0;
                do {
                    // 对url进行encode编码
                    String encodeUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                    conn = (HttpURLConnection) new URL(encodeUrl).openConnection();
                    // Entity headers are added again on every hop, so they are also sent to the
                    // redirect target.
                    if (mEntity.getHeaders() != null && mEntity.getHeaders().size() > 0) {
                        for (String k : mEntity.getHeaders().keySet()) {
                            conn.addRequestProperty(k, mEntity.getHeaders().get(k));
                        }
                    }
                    conn.setConnectTimeout(mContext.getConnectTimeout());
                    conn.setReadTimeout(mContext.getReadTimeout());
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Referer", mFileConfig.getReferer());
                    // The partial file is the .downloading temp file while fewer than 3 failures
                    // are counted and temp mode is on; from the third failure on, the final path
                    // is used. The resume loop below and startSingleTask apply the same rule, so
                    // all of them look at the same file.
                    File partial = new File(mFileConfig.getFailureCount() < 3 && mFileConfig.isDownloadTmp() ? localUrl + ".downloading" : localUrl);
                    // Range is sent only for single-connection resumes; for example, a 1000-byte
                    // partial file sends "bytes=1000-", asking for byte 1000 to the end.
                    if (mFileConfig.getDownloadTaskSize() <= 1 && mFileConfig.isResume() && partial.length() > 0) {
                        // 向服务器发送断点续传请求
                        conn.setRequestProperty("RANGE", "bytes=" + partial.length() + "-");
                    }

                    // 更新任务状态
                    updateStatusIfChanged(mFileConfig, mListener, 0);
                    mEntity.setStatus(0);

                    // getResponseCode performs the request, so connect and read timeouts or IO
                    // failures surface here and land in the catch blocks of run().
                    respCode = conn.getResponseCode();
                    needRedirect = isRedirectCode(respCode);

                    String location = null ;
                    if (needRedirect ) {
                        location = conn.getHeaderField("Location");
                    }

                    // A redirect code without a Location header has nowhere to go, nor has a chain
                    // of more than MAX_REDIRECTS hops, so the task ends as a non-retryable error.
                    if (needRedirect && (location == null || ++redirects > MAX_REDIRECTS)) {
                        mRetryable = false;
                        mEntity.setStatus(6);
                        mListener.onError(mFileConfig, new DownloadException(
                                2, "redirection failure"));
                        return;
                    }

                    if (location != null) {
                        // A relative Location is resolved against the URL that answered.
                        url = new URL(conn.getURL(), location).toString();
                        conn.disconnect();
                    }
                } while (needRedirect);

                // Starts true only in resume mode; any sign of server range support, or an empty
                // or missing partial file, clears it.
                boolean discardPartial = mFileConfig.isResume();
                // When a partial file was found and deleted, the next pass sees length 0, which
                // clears discardPartial and ends the loop. Without a partial file to consult, it ends on
                // the first pass.
                while (true) {
                    File file = null;
                    long downloadedBytes = 0;
                    // Multi-segment and non-resume downloads never reuse a partial file, so
                    // nothing is deleted for them.
                    if (mFileConfig.getDownloadTaskSize() > 1
                            || !mFileConfig.isResume()) {
                        // 多任务下载情况
                        // 多任务下载， 不支持断点续传
                        discardPartial = false;
                    } else if (localUrl != null) {
                        if (mFileConfig.getFailureCount() < 3 && mFileConfig.isDownloadTmp()) {
                            file = new File(localUrl + ".downloading");
                        } else {
                            file = new File(localUrl);
                        }

                        long fileLen = 0;
                        // A missing path or a directory counts as length 0, which keeps the
                        // partial file out of consideration.
                        if (file.isFile()&& file.exists()) {
                            fileLen = file.length();
                        }
                        if (fileLen > 0) {
                            downloadedBytes = fileLen;
                        } else {
                            discardPartial = false;
                        }
                    }
                    // 检查服务器是否支持断点续传
                    if (conn.getHeaderField("Accept-Ranges") != null
                            && !conn.getHeaderField("Accept-Ranges").equals("none")
                            || conn.getHeaderField("Content-Ranges") != null
                            || conn.getHeaderField("Content-Range") != null) {
                        // 说明服务支持断点续传
                        discardPartial = false;
                    } else {
                        // 说明服务不支持断点续传
                        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                            // Without those headers, any header whose first value starts with
                            // "bytes " (the form of a Content-Range value) is also taken as range
                            // support.
                            if (entry.getValue() != null && entry.getValue().size() > 0
                                    && entry.getValue().get(0).startsWith("bytes ")) {
                                // 支持断点续传
                                discardPartial = false;
                            }
                        }
                    }

                    // A non-empty partial file is deleted when the server showed no sign of range
                    // support.
                    if (discardPartial && file != null) {
                        file.delete();
                    }
                    if (discardPartial) {
                        continue;
                    }
                    break;
                }
                // Any 2xx, including 206 for a range request, counts as success; other codes end
                // the task with status 6 and mark it retryable.
                if (respCode >= 200 && respCode <= 299) {
                    // 请求正常
                } else {
                    // 请求失败
                    String errMsg = "response status error code:" + respCode;

                    mRetryable = true;
                    mEntity.setStatus(6);
                    mListener.onError(mFileConfig, new DownloadException(0, errMsg));
                    return;
                }
                if (this.mFileConfig.getDownloadTaskSize() > 1) {
                    // 如果是使用多线程下载
                    int size = conn.getContentLength();
                    // getContentLength returns -1 when the length is unknown; startMultiTask
                    // rejects sizes of 0 or below.
                    this.mEntity.setSize(size);
                    this.mListener.onTotalSize(this.mFileConfig, size);

                    // The segments run on their own threads, so this call returns at once and the
                    // wait loop below keeps run() alive until they report back.
                    startMultiTask(localUrl, mFileConfig.getDownloadTaskSize());
                    // The segments fetch the bytes on connections of their own.
                    conn.disconnect();
                } else {
                    // 如果是使用单线程下载
                    startSingleTask(conn, localUrl);
                }

                // 等待下载结束
                while (!mFinished && !mRetryable) {
                    // 任务完成 或者出错
                    if (2 == mEntity.getStatus()) {
                        break;
                    }

                    if (1 == mEntity.getStatus()) {
                        break;
                    }

                    if (6 == mEntity.getStatus()) {
                        // 任务异常
                        break;
                    }
                    try {
                        // Polls every 500 ms; for segmented downloads the callbacks end the wait
                        // by setting mFinished or mRetryable or by changing the entity status, and
                        // interrupts are ignored.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                return;
            }

        } catch (FileNotFoundException e) {
            // Each exception type maps to its own DownloadException code. The IOException
            // subclasses must be caught before IOException, which comes last before Exception, or
            // the code would not compile.
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(4, e.getMessage()));
        } catch (ConnectTimeoutException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(7, e.getMessage()));
        } catch (SocketTimeoutException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(8, e.getMessage()));
        } catch (MalformedURLException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(9, e.getMessage()));
        } catch (ProtocolException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(10, e.getMessage()));
        } catch (IOException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(2, e.getMessage()));
        } catch (Exception e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(4, e.getMessage()));
        } finally {
            /** 线程结束前，移除任务 **/
            DownloadManager.getInstance().removeTask(this.mEntity.getId());
            // Runs on every exit, so the task and config are always unregistered and onFinished
            // receives whatever status the entity holds last.
            mListener.onFinished(mFileConfig, mEntity.getStatus());
            DownloadManager.getInstance().removeConfig(this.mFileConfig);
        }
    }

    private static boolean isRedirectCode(int responseCode) {
        // Codes 300, 301, 302, 303, 307 and 308 count as redirects; 304 and 305 do not.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == REDIRECT_TEMPORARY
                || responseCode == REDIRECT_PERMANENT;
    }

    /**
     * 单任务下载
     */
    private void startSingleTask(HttpURLConnection conn, String localUrl) {
        // Streams the open response into the local file on the calling thread, appending when
        // resuming. It then writes the optional user id, removes the .downloading suffix and
        // reports status 4 or an error; the streams are closed in finally.
        FileOutputStream fileout = null;
        InputStream instream = null;
        DocumentFile documentFile = null;
        try {
            File file;
            if (mFileConfig.getFailureCount() < 3 && mFileConfig.isDownloadTmp()) {
                // A JSON entity is written straight to the final path even in temp mode; its path
                // has no suffix, so the rename step later treats it as done.
                if (mEntity.isJson()) {
                    file = new File(localUrl);
                } else {
                    file = new File(localUrl + ".downloading");
                }
            } else {
                file = new File(localUrl);
            }
            if (mEntity.getUri() != null) {
                //兼容SD卡
                Uri uri = mEntity.getUri();
                String sdcardPath = FileUtils.getPathFromUri(mContext.getContext(), uri);
                // For entities with a Uri, a DocumentFile named after the entity with the
                // .downloading suffix is prepared through FileUtils.
                documentFile = FileUtils.createDocumentFile(mContext.getContext(), sdcardPath,mEntity.getSdcardDown(),
                        uri,mEntity.getMangaId(),mEntity.getSectionId(),mEntity.getName() + ".downloading");
            }
            try {
                if (!file.exists()) {
                    // A failure to create the file is non-retryable and returns before any byte is
                    // read.
                    file.createNewFile();
                }
            } catch (IOException e) {
                mRetryable = false;
                mEntity.setStatus(6);
                mListener.onError(mFileConfig, new DownloadException(4, e.getMessage()));
                return;
            }

            // createNewFile can return false without throwing, so existence is checked again; this
            // failure is counted toward the three failures after which temp files are no longer
            // used.
            if (!file.exists()) {
                mRetryable = true;
                mEntity.setStatus(6);
                mFileConfig.setFailureCount(mFileConfig.getFailureCount()+1);
                mListener.onError(mFileConfig, new DownloadException(
                        11, "failed to create file"));
                return;
            }

            // The status is rechecked between the costly steps, so status 1 or 2 set elsewhere
            // stops the work early; status 2 also deletes the local file.
            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig,1);
                return;
            }

            if (2 == mEntity.getStatus()) {
                file.delete();
                mListener.onStatusChanged(mFileConfig, 2);
                return;
            }

            long currentBytes = 0;
            // When both a DocumentFile and SD card writing are available, bytes go through the
            // content resolver and currentBytes stays 0, so this path never appends to a partial
            // file.
            if (documentFile != null && FileUtils.isSdcardWriteEnabled()){
                //开启了 SD卡下载，通过DocumentFile写入
                fileout =(FileOutputStream) mContext.getContext().getContentResolver().openOutputStream(documentFile.getUri());
            }else {
                // Append mode keeps the partial bytes, and currentBytes starts at their count so
                // progress and totals include them.
                if (mFileConfig.isResume()) {
                    currentBytes = file.length();
                    file = file.getAbsoluteFile();
                    fileout = new FileOutputStream(file, true);
                } else {
                    file = file.getAbsoluteFile();
                    fileout = new FileOutputStream(file);
                }
            }

            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig,1);
                return;
            }

            if (2 == mEntity.getStatus()) {
                file.delete();
                mListener.onStatusChanged(mFileConfig, 2);
                return;
            }

            instream = conn.getInputStream();
            // With a range request the server's length covers only the remaining bytes, so the
            // partial length is added: 1000 bytes on disk plus a Content-Length of 500 gives 1500.
            // totalBytes is -1 only when the length is unknown and no partial bytes exist.
            long totalBytes = conn.getContentLength() + currentBytes;
            mEntity.setSize(totalBytes);
            mListener.onTotalSize(mFileConfig, totalBytes);


            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig,1);
                return;
            }

            // A partial file longer than the whole resource cannot be a prefix of it, so it is
            // deleted and status 2 is reported.
            if ((totalBytes != -1 && currentBytes > totalBytes) || 2 == mEntity.getStatus()) {
                file.delete();
                mListener.onStatusChanged(mFileConfig, 2);
                return;
            }

            byte[] buffer = new byte[4096];
            int readBytes = 0;
            long lastTime = System.currentTimeMillis();
            String jsonContent = "";
            while (true) {
                if (2 == mEntity.getStatus()) {
                    break;
                }
                // Stops once the known total is reached, so nothing is read past it; with -1 the
                // loop runs until the stream ends.
                if (totalBytes != -1 && currentBytes >= totalBytes) {
                    break;
                }
                readBytes = instream.read(buffer, 0, 4096);
                if (readBytes <= 0) {
                    break;
                }
                fileout.write(buffer, 0, readBytes);

                // JSON bodies are also kept as text so they can be checked once the loop ends.
                if (mEntity.isJson()) {
                    jsonContent += new String(buffer, 0, readBytes, "UTF-8");
                }

                currentBytes += readBytes;
                if (1 == mEntity.getStatus()) {
                    mListener.onStatusChanged(mFileConfig,1);
                    return;
                }

                long now = System.currentTimeMillis();
                if (now - lastTime > 1000) {
                    // 为防止频繁的通知导致界面卡顿，每秒通知一次
                    mListener.onProgress(mFileConfig, totalBytes, currentBytes);
                    lastTime = now;
                }
            }

            if (mEntity.isJson()) {
                // A JSON download fails unless it parses to a map with a non-empty "response"
                // value; the bytes are already on disk either way.
                HashMap<String, String> json = FastJsonTools.parseStringMap(jsonContent);
                if (json == null || TextUtils.isEmpty(json.get("response"))) {
                    // 下载错误
                    mRetryable = true;
                    mEntity.setStatus(6);
                    mListener.onError(mFileConfig, new DownloadException(11, "download errors"));
                    return;
                }
            }

            // Sends a final progress report, since the one-second throttle inside the loop may
            // have skipped the last chunk.
            mListener.onProgress(mFileConfig, totalBytes, currentBytes);
            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig,1);
                return;
            }

            // Status 2 with an incomplete body deletes the file; a complete body under status 2
            // falls through and is treated like any other.
            if (2 == mEntity.getStatus() && (totalBytes == -1 || currentBytes < totalBytes)) {
                file.delete();
                mEntity.setStatus(2);
                mListener.onStatusChanged(mFileConfig, 2);
                return;
            }

            // 长度未知时，只要有数据即视为完成
            if (currentBytes != totalBytes && (totalBytes != -1 || currentBytes <= 0)) {
                // Reached on a short read, such as 1200 of 1500 bytes, or on an unknown length
                // with no bytes; the partial file is left in place and the task is marked
                // retryable.
                mRetryable = true;
                mEntity.setStatus(6);
                mListener.onError(mFileConfig, new DownloadException(
                        11, "download errors"));
                return;
            }

            if (!TextUtils.isEmpty(mEntity.getUserId())) {
                // The user id is appended after the body, so the file ends up longer than
                // totalBytes by the id's UTF-8 length.
                byte[] userIdBytes = mEntity.getUserId().getBytes("UTF-8");
                fileout.write(userIdBytes, 0, userIdBytes.length);
            }
            boolean renameFlag = false;
            if (documentFile != null){
                // On the SD card path, the DocumentFile is renamed to the entity name, dropping
                // its suffix.
                renameFlag =  documentFile.renameTo(mEntity.getName());
            }else {
                renameFlag = true;
                String pathString = file.getAbsolutePath();
                if (pathString.endsWith(".downloading")) {
                    // 12 is the length of ".downloading"; if the rename fails, FileUtils.copyFile
                    // to the final path is tried, and its result decides success.
                    String newPath = pathString.substring(0, pathString.length() - 12);
                    if (!file.renameTo(new File(newPath))) {
                        renameFlag = FileUtils.copyFile(pathString,newPath);
                    }
                }
            }

            if (renameFlag) {
                mFinished = true;
                mEntity.setStatus(4);
                mListener.onStatusChanged(mFileConfig, 4);
            } else {
                mRetryable = true;
                mEntity.setStatus(6);
                // Copy failures count toward the three failures that switch later attempts to
                // writing the final path directly.
                mFileConfig.setFailureCount(mFileConfig.getFailureCount()+1);
                mListener.onError(mFileConfig, new DownloadException(
                        11, "download file copying errors"));
            }

        } catch (FileNotFoundException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(4, e.getMessage()));
            return;
        } catch (IOException e) {
            // Unlike in run(), read and write errors at this stage are marked retryable.
            mRetryable = true;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(2, e.getMessage()));
            return;
        } finally {
            // Both streams are closed on every exit, and errors while closing are ignored.
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException e) {
                }
            }
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void updateStatusIfChanged(DownloadFileConfiguration configuration, DownloadListener listener, int status) {
        // Only notifies and never stores the status; callers set it on the entity right after
        // calling this.
        if (mEntity.getStatus() != status) {
            listener.onStatusChanged(configuration, status);
        }
    }

    /**
     * 启动多线程下载
     */
    private void startMultiTask(String localUrl, int threadSize) {
        try {
            // Preallocates the .downloading file to the full size, then splits it into threadSize
            // byte ranges, each fetched by a SegmentTask thread that reports back through the
            // callbacks below.
            RandomAccessFile raf = new RandomAccessFile(localUrl
                    + ".downloading", "rw");
            // The size comes from Content-Length, so 0 or -1 means the length is unknown. In that
            // case no segment is started and the task fails.
            if (mEntity.getSize() <= 0) {
                // 服务器未返回Content-Length，不启动分段下载
                raf.close();
                mRetryable = true;
                mEntity.setStatus(6);
                mListener.onError(mFileConfig, new DownloadException(11, "unknown content length"));
                return;
            }
            // Setting the length up front lets each segment write at its own offset in the file.
            raf.setLength(mEntity.getSize());
            raf.close();

            // Both arrays are created before any segment starts, because the callbacks index them
            // by segment id.
            mDoneFlags = new boolean[threadSize];
            mSegmentProgress = new long[threadSize];

            // 计算每个线程所要下载的字节数
            long segSize = mEntity.getSize() / threadSize;

            // segSize uses integer division and the last segment takes the remainder; for example,
            // size 1003 with 4 threads gives segSize 250 and ranges 0-249, 250-499, 500-749 and
            // 750-1002.
            for (int index = 0; index < threadSize - 1; index++) {
                // 设置每个线程下载的开始位置和终止位置
                SegmentTask task = new SegmentTask(DownloadTask.this, localUrl,
                        index * segSize, (index + 1) * segSize - 1, index);
                task.start();
            }

            // The last range ends at size minus 1, so it covers the bytes lost to integer
            // division.
            SegmentTask task = new SegmentTask(DownloadTask.this, localUrl,
                    (threadSize - 1) * segSize, mEntity.getSize() - 1,
                    threadSize - 1);
            task.start();

        } catch (FileNotFoundException e) {
            mRetryable = false;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(4, e.getMessage()));
        } catch (IOException e) {
            mRetryable = true;
            mEntity.setStatus(6);
            mListener.onError(mFileConfig, new DownloadException(2, e.getMessage()));
        }
    }

    @Override
    public void onError(int id, DownloadException e) {
        // An error in any one segment marks the whole task as failed and retryable.
        mRetryable = true;
        mEntity.setStatus(6);
        mListener.onError(mFileConfig, e);
    }

    @Override
    public void onTaskStatusChanged(int id, int status) {
        // Status 6 from a segment is ignored here; status 4 marks that segment done, and every
        // other call still rechecks whether all segments are done.
        if (status == 6) {
            return;
        }

        if (status == 4) {
            mDoneFlags[id] = true;
        }
        // 检查是否所有任务已经完成
        boolean complete = true;
        // Completion requires every flag to be set; a single unset flag keeps waiting.
        for (boolean b : mDoneFlags) {
            if (!b) {
                complete = false;
                break;
            }
        }

        if (complete) {
            mFinished = true;

            boolean renameFlag = true;

            // The path is recomputed from the entity, which also makes sure its parent directory
            // exists.
            String localUrl = prepareSavePath();
            String pathString = localUrl + ".downloading";
            File file = new File(pathString);
            // Always true because the suffix was just appended, so the rename or copy branch is
            // the one that runs.
            if (pathString.endsWith(".downloading")) {
                String newPath = pathString.substring(0, pathString.length() - 12);
                if (!file.renameTo(new File(newPath))) {
                    renameFlag = FileUtils.copyFile(pathString,newPath);
                } else {
                    renameFlag = true;
                }
            } else {
                renameFlag = true;
            }

            if (renameFlag) {
                mFinished = true;
                mEntity.setStatus(4);
                // After the rename succeeds, FileUtils.cleanUp is called with the final path
                // before status 4 is reported.
                FileUtils.cleanUp(localUrl);
                mListener.onStatusChanged(mFileConfig,4);
            } else {
                mRetryable = true;
                mEntity.setStatus(6);
                mFileConfig.setFailureCount(mFileConfig.getFailureCount()+1);
                mListener.onError(mFileConfig, new DownloadException(
                        11, "download file copying errors"));
            }
        }
    }

    @Override
    public void onSegmentProgress(int segmentIndex, long segmentCurrent) {
        // Each segment reports its own running byte count, and the total is their sum; for
        // example, 250, 100, 0 and 40 give 390 of 1003.
        mSegmentProgress[segmentIndex] = segmentCurrent;
        long current = 0;
        for (long l : mSegmentProgress) {
            current += l;
        }

        // A sum above the size means the counts are inconsistent, so the download is cleaned up
        // and status 6 goes to the listener without changing the entity status.
        if (current <= mEntity.getSize()) {
            mEntity.setCurrent(current);
            mListener.onProgress(mFileConfig, mEntity.getSize(), current);
            if (1 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig, 1);
            } else if (2 == mEntity.getStatus()) {
                mListener.onStatusChanged(mFileConfig, 2);
            }
        } else {
            // 数据错误
            String localUrl = prepareSavePath();
            FileUtils.cleanUp(localUrl);
            mListener.onStatusChanged(mFileConfig, 6);
        }
    }

    /**
     * 功能描述：准备好文件保存路径
     */
    protected String prepareSavePath() {
        String localUrl = mEntity.getPath();
        // The entity path must contain '/', since lastIndexOf would return -1 and substring would
        // throw; for example, "/sdcard/a/b.zip" creates "/sdcard/a".
        String saveDir = localUrl.substring(0, localUrl.lastIndexOf("/"));
        FileUtils.makeDirs(saveDir);
        return localUrl;
    }
}
