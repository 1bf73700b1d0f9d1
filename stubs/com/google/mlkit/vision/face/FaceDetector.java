// Stand-in for ML Kit's FaceDetector: finds the drawn faces in a picture (see FaceDetection.getClient).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceDetector {
    Task<List<Face>> process(InputImage image);

    void close();
}
