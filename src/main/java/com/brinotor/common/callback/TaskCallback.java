package com.brinotor.common.callback;

import com.brinotor.download.exception.DownloadException;

/**
 * What a SegmentTask reports to the DownloadTask that started it; id is the segment's index.
 */
public interface TaskCallback {

    void onError(int id, DownloadException e);

    void onTaskStatusChanged(int id, int status);

    void onSegmentProgress(int segmentIndex, long segmentCurrent);
}
