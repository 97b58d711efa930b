/*
 * Writes a Bitmap as a full-quality JPEG into a per-app folder and returns the path. saveBitmap
 * first asks getMediaDirectory for a folder, preferring the first external media directory and
 * falling back to internal files storage. createTimestampedFile then names the file from the
 * current time, and the bitmap is compressed straight into it.
 */
package com.raltavik.face.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.raltavik.face.us.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BitmapSaver {

    /**
     * saveBitmap reads these on each call, so reassigning them changes the names of later files.
     */
    public static String DATE_PATTERN  = "yyyy-MM-dd-HH-mm-ss-SSS";
    public static String EXTENSION = ".jpg";


    public static  File createTimestampedFile(File parent, String pattern, String extension) {
        // Locale.US keeps the digits ASCII whatever the device locale, so names keep the same
        // shape on every device.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        String name = sdf.format(System.currentTimeMillis());
        return new File(parent, name + extension);
    }

    public static File getMediaDirectory(Context context) {
        // The first entry is null while external storage is not mounted.
        File[] mediaDirs = context.getExternalMediaDirs();
        if (mediaDirs.length != 0 && mediaDirs[0] != null) {
            File file = new File(mediaDirs[0].getAbsolutePath(), context.getResources().getString(R.string.app_name));
            // mkdir returns false when the folder already exists, so success is judged by exists()
            // afterwards and not by mkdir's result.
            file.mkdir();
            if (file.exists()) {
                return file;
            }
        }
        return context.getFilesDir();
    }

    /**
     * Returns null, and deletes what was written, when opening, compressing or closing failed.
     */
    public static String saveBitmap(Bitmap bitmap, Context context) {
        File file = BitmapSaver.createTimestampedFile(BitmapSaver.getMediaDirectory(context), DATE_PATTERN, EXTENSION);
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    throw new IOException("Could not compress to " + file);
                }
            }catch (Exception e){
                // Any failure to open or compress lands here, and the finally block below still
                // runs and closes the stream before null is returned.
                e.printStackTrace();
                file.delete();
                return null;
            }finally {
                if (out != null){
                    out.close();
                }
            }


        } catch (IOException e) {
            // Reached when close() throws, whether the write succeeded or the inner catch had
            // already returned.
            e.printStackTrace();
            file.delete();
            return null;
        }
        return  file.getPath();
    }


}
