package com.brinotor.download.entities;

import android.net.Uri;

import java.util.Map;

/**
 * One file to download: where from, where to, and its state. The caller pauses or cancels a
 * running download by setting its status to 1 or 2.
 */
public class DownloadEntity {
    private String id;
    private String url;
    /** The local file's path; it must contain "/". */
    private String path;
    private String name;
    private volatile int status;
    private long size;
    private long current;
    private Map<String, String> headers;
    /** A JSON download must carry a non-empty "response". */
    private boolean json;
    private String userId;
    /** The SD-card folder's document Uri; null writes to path only. */
    private Uri uri;
    private String sdcardDown;
    private int mangaId;
    private int sectionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getSdcardDown() {
        return sdcardDown;
    }

    public void setSdcardDown(String sdcardDown) {
        this.sdcardDown = sdcardDown;
    }

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }
}
