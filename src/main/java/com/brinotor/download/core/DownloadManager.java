/*
 * Keeps one process-wide registry that maps entity ids to their DownloadTask and holds a set of
 * DownloadFileConfiguration objects. Both collections are concurrent, so download threads can add
 * and remove entries without extra locking. putTask replaces any task already stored under the
 * same id.
 */
package com.brinotor.download.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of running download tasks, by entity id, and of their configurations.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * DownloadFileConfiguration does not override equals, so the set matches configurations by
     * identity, and registering the same object twice keeps one entry.
     */
    private final Set<DownloadFileConfiguration> configs = ConcurrentHashMap.newKeySet();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void putTask(String id, DownloadTask task) {
        tasks.put(id, task);
    }

    public void removeTask(String id) {
        tasks.remove(id);
    }

    public void registerConfig(DownloadFileConfiguration configuration) {
        configs.add(configuration);
    }

    public void removeConfig(DownloadFileConfiguration configuration) {
        configs.remove(configuration);
    }
}
