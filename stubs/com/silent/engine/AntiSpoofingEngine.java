// Stand-in for the native silent anti-spoofing engine: scores the texture inside the face box (fine texture reads as live).
package com.silent.engine;

import android.content.res.AssetManager;

import detection.DrawnFaceReader;

public class AntiSpoofingEngine {
    public AntiSpoofingEngine(AssetManager assets) {
    }

    public boolean init() {
        return true;
    }

    /** Share of horizontally neighbouring pixel pairs in the box (clipped to the image) whose luma differs by more than 8. */
    public float detectLive(byte[] rgba, int w, int h, int orientation, FaceBox box) {
        int left = Math.max(0, box.left), top = Math.max(0, box.top);
        int right = Math.min(w, box.right), bottom = Math.min(h, box.bottom);
        int pairs = 0, rough = 0;
        for (int y = top; y < bottom; y++) {
            int prev = -1;
            for (int x = left; x < right; x++) {
                int i = (y * w + x) * 4;
                int luma = DrawnFaceReader.luma(rgba[i] & 0xFF, rgba[i + 1] & 0xFF, rgba[i + 2] & 0xFF);
                if (prev >= 0) {
                    pairs++;
                    if (Math.abs(luma - prev) > 8) rough++;
                }
                prev = luma;
            }
        }
        return pairs == 0 ? 0f : (float) rough / pairs;
    }

    public void destroy() {
    }
}
