package com.brinotor.common.callback;

import com.brinotor.download.core.DownloadFileConfiguration;
import com.brinotor.download.exception.DownloadException;

/**
 * What a DownloadTask reports to its caller, from the download's own threads. Statuses: 0
 * downloading, 1 paused, 2 cancelled, 3 waiting, 4 complete, 5 resumable, 6 failed.
 */
public interface DownloadListener {

    void onStatusChanged(DownloadFileConfiguration configuration, int status);

    void onTotalSize(DownloadFileConfiguration configuration, long totalSize);

    void onProgress(DownloadFileConfiguration configuration, long totalSize, long currentSize);

    void onError(DownloadFileConfiguration configuration, DownloadException e);

    /** Always the last call, with the entity's final status. */
    void onFinished(DownloadFileConfiguration configuration, int status);
}
