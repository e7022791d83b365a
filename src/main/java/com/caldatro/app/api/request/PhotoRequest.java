/*
 * Request type built from an item code and a photo bitmap.
 */
package com.caldatro.app.api.request;

import android.graphics.Bitmap;

public class PhotoRequest {

    public PhotoRequest(String itemCode, Bitmap photo) {
    }
}
