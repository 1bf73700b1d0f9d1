/*
 * Compares the faces in two bitmaps by embedding each and asking the embedder for their
 * similarity. evaluate builds a new detector and embedder from the assets on every call and closes
 * both in finally, including after an early return. For each image, faceEmbedding detects faces,
 * aligns on the first face's landmarks and detects again on the aligned bitmap. It then turns that
 * box into a clipped square and embeds the crop.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import crop.BitmapCropper;
import detection.DetectedFace;
import detection.FaceAligner;
import detection.FaceDetector;
import model.FaceEmbedder;

/**
 * 两张图片的人脸相似度：每张图按 FaceAIUtils 的步骤（检测、对齐、再检测、裁剪）取特征后比对。
 * 任意一张没有人脸时返回 0。
 */
public class FaceSimilarityEvaluator {

    public float evaluate(Context context, Bitmap bitmap1, Bitmap bitmap2) {
        FaceDetector detector = new FaceDetector(context.getAssets());
        FaceEmbedder embedder = new FaceEmbedder(context.getAssets());
        try {
            float[] feature1 = faceEmbedding(detector, embedder, bitmap1);
            if (feature1 == null) {
                return 0;
            }
            // The second image is only processed after the first has produced a feature.
            float[] feature2 = faceEmbedding(detector, embedder, bitmap2);
            if (feature2 == null) {
                return 0;
            }
            return embedder.similarity(feature1, feature2);
        } finally {
            embedder.close();
            detector.close();
        }
    }

    private float[] faceEmbedding(FaceDetector detector, FaceEmbedder embedder, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        List<DetectedFace> boxes = detector.detect(bitmap, 112);
        if (boxes.isEmpty()) {
            return null;
        }
        // 对齐后再检测一次，裁剪框对应对齐后的图像
        Bitmap alignedBitmap = FaceAligner.align(bitmap, boxes.get(0).landmarks);
        List<DetectedFace> newBoxes = detector.detect(alignedBitmap, 112);
        if (newBoxes.isEmpty()) {
            return null;
        }
        DetectedFace faceBox = newBoxes.get(0);
        // Squaring must come before clipping: a 40x60 box centred at (20,50) becomes 60x60 with
        // left -10, which setImageSize then moves to 0.
        faceBox.calibrate();
        faceBox.setImageSize(alignedBitmap.getWidth(), alignedBitmap.getHeight());
        Bitmap faceBitmap = BitmapCropper.crop(alignedBitmap, faceBox.getBounds());
        return embedder.embed(faceBitmap);
    }
}
