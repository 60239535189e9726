package com.valtavia.app.aquastar.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    /**
     * Path of the last file made by createImageFile, read back when the camera returns.
     */
    private static String currentPhotoPath;

    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public static String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    /**
     * Puts back the path that a recreated screen saved while the camera app was open.
     */
    public static void setCurrentPhotoPath(String path) {
        currentPhotoPath = path;
    }

    /**
     * The authority of the FileProvider that the manifest declares.
     */
    public static String getAuthStr(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * The file path behind a picked image: a file URI gives its own path, a content URI the
     * path that the media store keeps for it, and anything else null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
