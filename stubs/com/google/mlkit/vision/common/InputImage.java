// Stand-in for ML Kit's InputImage: holds the bitmap handed to the face detector (the rotation is not used).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    /** The picture the stand-in detector reads. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
