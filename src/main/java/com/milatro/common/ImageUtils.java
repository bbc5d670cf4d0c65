/*
 * Static helpers for message media. They read a string from the app's manifest meta-data, write a
 * JPEG thumbnail for video or photo messages, measure an image's aspect ratio from its header
 * alone, and turn a bitmap upright according to its EXIF orientation tag. createThumbnailFile uses
 * getImageAspectRatio to fit photo thumbnails inside a 96-pixel box. No state is kept between
 * calls. Exceptions are printed and swallowed, and the methods fall back to null, "" or the input
 * bitmap.
 */
package com.milatro.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.milatro.messaging.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    /**
     * Returns null when the manifest has no meta-data bundle, the package is not found or the key
     * is absent.
     */
    public static String getMetaDataValue(Context context, String key) {
        // Get metadata value
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return null;
            }
            value = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // if we can't find it in the manifest, just return null
            e.printStackTrace();
        }
        return value;

    }

    /**
     * For type 3 this saves a video frame and for type 2 a scaled-down image. A null or blank path,
     * or a file that cannot be decoded, returns "". For any other type the new file's path is
     * returned with no bitmap written to it.
     */
    public static String createThumbnailFile(Context context, String path, int msgType) {
        if (path == null || path.trim().length() == 0) {
            return "";
        }

        // The name is made unique by the current time in milliseconds.
        String fileName = "JPEG_" + System.currentTimeMillis() + "_.jpeg";
        File thumbFile = MediaFiles.createFile(fileName, context, "image/jpeg");
        if (msgType == Message.TYPE_VIDEO) {
            // Returns null when no frame can be extracted, which makes the method return "".
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb == null) {
                return "";
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(thumbFile);
                // Quality 100 is the highest JPEG quality; close runs in finally even when opening
                // the stream fails.
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (msgType == Message.TYPE_PHOTO) {
            // Worked example: a 1920×1080 photo gives ratio ≈ 1.778, so w = 96 and h = (int)(96 /
            // 1.778) = 54. A 1080×1920 photo gives ratio 0.5625, so h = 96 and w = 54. A square
            // photo takes the else branch and gives 96×96.
            float ratio = getImageAspectRatio(path);
            int thumbSize = 96;
            int w = 0;
            int h = 0;
            if (ratio > 1) {
                w = thumbSize;
                h = (int) (thumbSize / ratio);
            } else {
                h = thumbSize;
                w = (int) (ratio * thumbSize);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Scales and centre-crops the full decoded image to exactly w×h.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, w, h);
            if (thumb == null) {
                return "";
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(thumbFile);
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return thumbFile.getAbsolutePath();
    }

    public static float getImageAspectRatio(String imageFilePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight are filled without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, options);
        // The float cast keeps the fraction: 1920 / 1080 gives 1.777…, where integer division
        // would give 1.
        return options.outWidth / (float) options.outHeight;
    }

    public static Bitmap rotateBitmapByExif(Bitmap myBitmap, String imageFilePath) {
        try {
            ExifInterface ei = new ExifInterface(imageFilePath);
            // A missing tag defaults to UNDEFINED, which falls to the default case.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap rotatedBitmap = null;
            Matrix matrix = new Matrix();
            int width = myBitmap.getWidth();
            int height = myBitmap.getHeight();

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotating by -90 is the same as rotating 270 clockwise.
                    matrix.setRotate(-90);
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // A 180-degree rotation followed by a horizontal mirror gives a vertical flip.
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;

                default:
                    // NORMAL, UNDEFINED and any unknown value return the same bitmap object with
                    // no copy.
                    return myBitmap;
            }

            // Filtering smooths the transformed pixels. The source is recycled afterwards, so
            // after a transform callers must use only the returned bitmap.
            rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
            myBitmap.recycle();
            return rotatedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myBitmap;
    }
}
