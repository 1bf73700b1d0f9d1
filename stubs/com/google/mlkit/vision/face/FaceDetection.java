// Stand-in for ML Kit's FaceDetection: a client that reads drawn faces (detection.DrawnFaceReader) at once.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import detection.DrawnFaceReader;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetection {
    private FaceDetection() {
    }

    /** Every option reads the same way here; faces shorter than 10% of the picture's shorter side are left out. */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                Bitmap bitmap = image.getBitmap();
                if (bitmap == null) return Task.forException(new IllegalArgumentException("no bitmap to read"));
                List<Face> faces = new ArrayList<>();
                int minFace = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10;
                for (DrawnFaceReader.Reading r : DrawnFaceReader.read(bitmap, minFace)) faces.add(new Face(r));
                return Task.forResult(faces);
            }

            @Override
            public void close() {
            }
        };
    }
}
