/*
 * Moves a picked picture into the app's private "picture.jpg" file and reads it back.
 * loadPictureFile decodes the file at a given path and then deletes that file. savePicture writes
 * a bitmap through AppUtils.saveThumbnail, and loadSavedPicture decodes the same private file.
 */
package com.caldatro.app.public_screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureFileStore {
    public static Bitmap loadPictureFile(String picturePath) {
        File imageFile = new File(picturePath);
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        // The source file is deleted even when decoding returned null, and a failed delete is only
        // logged, so the caller still gets the bitmap or null.
        if (!imageFile.delete()) {
            Log.e(ErrorReporter.getStepTag(), "Image file could not be removed!");
        }
        return bitmap;
    }

    public static Bitmap loadSavedPicture(Context context) throws IOException {
        // Reads the name that savePicture writes; if nothing has been saved yet, openFileInput
        // throws FileNotFoundException.
        FileInputStream fis = context.openFileInput("picture.jpg");
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        fis.close();
        return bitmap;
    }

    public static void savePicture(Context context, Bitmap bitmap) throws IOException {
        FileOutputStream fos = context.openFileOutput("picture.jpg", Context.MODE_PRIVATE);
        try {
            AppUtils.saveThumbnail(bitmap, fos);
        } finally {
            fos.close();
        }
    }
}
