package com.brinotor.download.core;

import com.brinotor.download.entities.DownloadEntity;

/**
 * How one entity is downloaded: the Referer sent, how many segments, whether bytes go to a
 * ".downloading" file first, whether a partial file is resumed, and how often it failed.
 */
public class DownloadFileConfiguration {
    private final DownloadEntity downloadEntity;
    private String referer;
    private int downloadTaskSize = 1;
    private boolean downloadTmp;
    private boolean resume;
    private int failureCount;

    public DownloadFileConfiguration(DownloadEntity downloadEntity) {
        this.downloadEntity = downloadEntity;
    }

    public DownloadEntity getDownloadEntity() {
        return downloadEntity;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public int getDownloadTaskSize() {
        return downloadTaskSize;
    }

    public void setDownloadTaskSize(int downloadTaskSize) {
        this.downloadTaskSize = downloadTaskSize;
    }

    public boolean isDownloadTmp() {
        return downloadTmp;
    }

    public void setDownloadTmp(boolean downloadTmp) {
        this.downloadTmp = downloadTmp;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
}
