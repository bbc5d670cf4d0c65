package com.milatro.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded attachments and made thumbnails are kept: the app's own external files folder
 * for the media type (pictures, movies, or downloads for any other type), or its internal files
 * folder when external storage is not available.
 */
public final class MediaFiles {

    public static File createFile(String name, Context context, String type) {
        String folder = Environment.DIRECTORY_DOWNLOADS;
        if (type.startsWith("image/")) {
            folder = Environment.DIRECTORY_PICTURES;
        } else if (type.startsWith("video/")) {
            folder = Environment.DIRECTORY_MOVIES;
        }
        File dir = context.getExternalFilesDir(folder);
        if (dir == null) {
            dir = new File(context.getFilesDir(), folder);
        }
        dir.mkdirs();
        return new File(dir, name);
    }
}
