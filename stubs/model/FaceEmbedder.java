// Stand-in for the face embedding model: finds the drawn face (largest skin region, DrawnFaceReader; the whole picture
// if none) and turns its box into 16x16 block-averaged luma, mean removed, unit length; similarity = cosine.
package model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import detection.DrawnFaceReader;

public class FaceEmbedder {
    private static final int GRID = 16;

    public FaceEmbedder(AssetManager assets) {
    }

    public float[] embed(Bitmap face) {
        int x0 = 0, y0 = 0, w = face.getWidth(), h = face.getHeight();
        float largest = 0;
        for (DrawnFaceReader.Reading r : DrawnFaceReader.read(face, 1)) {
            float skin = r.score * r.box.width() * r.box.height();
            if (skin > largest) {
                largest = skin;
                x0 = r.box.left;
                y0 = r.box.top;
                w = r.box.width();
                h = r.box.height();
            }
        }
        int[] px = new int[w * h];
        face.getPixels(px, 0, w, x0, y0, w, h);
        float[] v = new float[GRID * GRID];
        float mean = 0;
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                long sum = 0;
                int count = 0;
                for (int y = cy * h / GRID; y < (cy + 1) * h / GRID; y++) {
                    for (int x = cx * w / GRID; x < (cx + 1) * w / GRID; x++) {
                        int p = px[y * w + x];
                        sum += DrawnFaceReader.luma((p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF);
                        count++;
                    }
                }
                v[cy * GRID + cx] = count == 0 ? 0f : (float) sum / count;
                mean += v[cy * GRID + cx];
            }
        }
        mean /= v.length;
        float norm = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] -= mean;
            norm += v[i] * v[i];
        }
        norm = (float) Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < v.length; i++) v[i] /= norm;
        return v;
    }

    /** Cosine of two unit vectors (their dot product); 0 when either is empty, the lengths differ, or it is below 0. */
    public float similarity(float[] a, float[] b) {
        if (a.length == 0 || a.length != b.length) return 0f;
        float dot = 0;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return Math.max(0f, dot);
    }

    public void close() {
    }
}
