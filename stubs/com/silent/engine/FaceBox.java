// Stand-in for the anti-spoofing engine's FaceBox: the face box (right/bottom exclusive) to score.
package com.silent.engine;

public class FaceBox {
    final int left, top, right, bottom;
    final float confidence;

    public FaceBox(int left, int top, int right, int bottom, float confidence) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
