package com.brinotor.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the download library, for the local path and for an SD-card folder that the
 * user granted as a document Uri.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static boolean makeDirs(String dir) {
        File folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Copies from to to, replacing to; false when anything fails. */
    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            int readBytes;
            while ((readBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Removes what a download of localUrl left behind: its ".downloading" data. */
    public static void cleanUp(String localUrl) {
        new File(localUrl + ".downloading").delete();
    }

    /** The file path behind a file Uri; null for a document tree Uri, which only DocumentFile can write. */
    public static String getPathFromUri(Context context, Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /**
     * Finds or creates sdcardDown/mangaId/sectionId/name in the granted folder.
     */
    public static DocumentFile createDocumentFile(Context context, String sdcardPath, String sdcardDown, Uri uri,
                                                  int mangaId, int sectionId, String name) {
        DocumentFile folder = sdcardPath != null
                ? DocumentFile.fromFile(new File(sdcardPath)) : DocumentFile.fromTreeUri(context, uri);
        for (String child : new String[]{sdcardDown, String.valueOf(mangaId), String.valueOf(sectionId)}) {
            DocumentFile found = folder.findFile(child);
            folder = found != null ? found : folder.createDirectory(child);
        }
        DocumentFile file = folder.findFile(name);
        return file != null ? file : folder.createFile("application/octet-stream", name);
    }

    public static boolean isSdcardWriteEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
