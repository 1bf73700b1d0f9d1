// Stand-in for what the face models see: reads the drawn faces (README, "The drawn face the stand-ins read") for
// both face detectors and the embedder.
package detection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class DrawnFaceReader {
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DY = {0, 0, -1, 1};

    /** One drawn face: box (right/bottom exclusive), skin share, 10 landmarks and the ML Kit values. */
    public static final class Reading {
        public Rect box;
        public float score;
        public final float[] landmarks = new float[10];
        public float pitch, yaw, roll, leftEyeOpen, rightEyeOpen, smiling;
        public float mouthBottomX, mouthBottomY;
    }

    private DrawnFaceReader() {
    }

    public static int luma(int r, int g, int b) {
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    /** Faces = 4-connected skin regions at least minFaceSize tall, in scan order. */
    public static List<Reading> read(Bitmap bitmap, int minFaceSize) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), n = w * h;
        int[] px = new int[n];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[n], dark = new boolean[n];
        for (int i = 0; i < n; i++) {
            int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, b = px[i] & 0xFF;
            skin[i] = r > 95 && g > 40 && b > 20 && r - g > 15 && r > b;
            dark[i] = luma(r, g, b) < 80;
        }
        int[] skinLab = new int[n], darkLab = new int[n], stack = new int[n];
        int skinId = 0, darkId = 0;
        List<Reading> faces = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (!skin[i] || skinLab[i] != 0) continue;
            int[] f = fill(skin, skinLab, ++skinId, 1, i, w, 0, 0, w - 1, h - 1, stack);
            if (f[3] - f[1] + 1 < minFaceSize) continue;
            // Dark blobs inside the box: two largest in the upper half = eyes, largest in the lower half = mouth.
            int base = darkId + 1;
            float midY = (f[1] + f[3]) / 2f;
            int[] eye1 = null, eye2 = null, mouth = null;
            for (int y = f[1]; y <= f[3]; y++) {
                for (int x = f[0]; x <= f[2]; x++) {
                    int j = y * w + x;
                    if (!dark[j] || darkLab[j] >= base) continue;
                    int[] blob = fill(dark, darkLab, ++darkId, base, j, w, f[0], f[1], f[2], f[3], stack);
                    if ((blob[1] + blob[3]) / 2f < midY) {
                        if (eye1 == null || blob[4] > eye1[4]) {
                            eye2 = eye1;
                            eye1 = blob;
                        } else if (eye2 == null || blob[4] > eye2[4]) {
                            eye2 = blob;
                        }
                    } else if (mouth == null || blob[4] > mouth[4]) {
                        mouth = blob;
                    }
                }
            }
            if (eye1 != null && eye2 != null && eye2[0] + eye2[2] < eye1[0] + eye1[2]) {
                int[] t = eye1;
                eye1 = eye2;
                eye2 = t;
            } else if (eye1 != null && eye2 == null && (eye1[0] + eye1[2]) / 2f > (f[0] + f[2]) / 2f) {
                eye2 = eye1;
                eye1 = null;
            }
            faces.add(reading(f, eye1, eye2, mouth, darkLab, w));
        }
        return faces;
    }

    /**
     * Labels the 4-connected mask region around start within [x0..x1] x [y0..y1] (labels below base count as unseen).
     * Returns {left, top, right, bottom (inclusive), pixel count, id}.
     */
    private static int[] fill(boolean[] mask, int[] lab, int id, int base, int start, int w,
                              int x0, int y0, int x1, int y1, int[] stack) {
        int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0, id};
        int sp = 0;
        stack[sp++] = start;
        lab[start] = id;
        while (sp > 0) {
            int p = stack[--sp], x = p % w, y = p / w;
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = Math.max(r[2], x);
            r[3] = Math.max(r[3], y);
            r[4]++;
            for (int k = 0; k < 4; k++) {
                int nx = x + DX[k], ny = y + DY[k], q = ny * w + nx;
                if (nx >= x0 && nx <= x1 && ny >= y0 && ny <= y1 && mask[q] && lab[q] < base) {
                    lab[q] = id;
                    stack[sp++] = q;
                }
            }
        }
        return r;
    }

    private static Reading reading(int[] f, int[] leftEye, int[] rightEye, int[] mouth, int[] darkLab, int w) {
        Reading r = new Reading();
        float bw = f[2] - f[0] + 1, bh = f[3] - f[1] + 1;
        r.box = new Rect(f[0], f[1], f[2] + 1, f[3] + 1);
        r.score = f[4] / (bw * bh);
        float[] lm = r.landmarks;
        centre(lm, 0, leftEye, f[0] + 0.3f * bw, f[1] + 0.4f * bh);
        centre(lm, 2, rightEye, f[0] + 0.7f * bw, f[1] + 0.4f * bh);
        float mouthX, mouthY;
        if (mouth != null) {
            // Mouth ends: leftmost / rightmost pixel of the blob on its middle row.
            int row = (mouth[1] + mouth[3]) / 2, lx = mouth[2], rx = mouth[0];
            for (int x = mouth[0]; x <= mouth[2]; x++) {
                if (darkLab[row * w + x] == mouth[5]) {
                    lx = Math.min(lx, x);
                    rx = Math.max(rx, x);
                }
            }
            lm[6] = lx;
            lm[8] = rx;
            lm[7] = lm[9] = row;
            mouthX = (mouth[0] + mouth[2]) / 2f;
            mouthY = (mouth[1] + mouth[3]) / 2f;
            r.mouthBottomY = mouth[3];
            // Smiling is the mouth blob's share of the box width, mapped so 0.3 gives 0 and 0.6
            // gives 1, then clamped; without a mouth blob it stays 0. ML Kit gives a classifier
            // probability instead.
            r.smiling = clamp(((mouth[2] - mouth[0] + 1) / bw - 0.3f) / 0.3f);
        } else {
            lm[6] = f[0] + 0.35f * bw;
            lm[8] = f[0] + 0.65f * bw;
            lm[7] = lm[9] = f[1] + 0.75f * bh;
            mouthX = (lm[6] + lm[8]) / 2;
            mouthY = lm[7];
            r.mouthBottomY = mouthY;
        }
        r.mouthBottomX = mouthX;
        float eyesX = (lm[0] + lm[2]) / 2, eyesY = (lm[1] + lm[3]) / 2;
        lm[4] = (eyesX + mouthX) / 2;
        lm[5] = (eyesY + mouthY) / 2;
        r.roll = (float) Math.toDegrees(Math.atan2(lm[3] - lm[1], lm[2] - lm[0]));
        // Yaw is 90 times the eyes' offset from the box centre over the box width, and pitch is
        // the same for how far they sit above 40% of the height. ML Kit estimates these head
        // angles with its model.
        r.yaw = 90 * (eyesX - (f[0] + f[2]) / 2f) / bw;
        r.pitch = 90 * (f[1] + 0.4f * bh - eyesY) / bh;
        // Openness is the eye blob's height over its width, clamped, and 0 with no blob. ML Kit
        // gives a classifier probability instead.
        r.leftEyeOpen = leftEye == null ? 0f : clamp((leftEye[3] - leftEye[1] + 1f) / (leftEye[2] - leftEye[0] + 1f));
        r.rightEyeOpen = rightEye == null ? 0f : clamp((rightEye[3] - rightEye[1] + 1f) / (rightEye[2] - rightEye[0] + 1f));
        return r;
    }

    /** Blob bbox centre into lm[i], lm[i + 1]; the default point when the blob is missing. */
    private static void centre(float[] lm, int i, int[] blob, float defX, float defY) {
        lm[i] = blob == null ? defX : (blob[0] + blob[2]) / 2f;
        lm[i + 1] = blob == null ? defY : (blob[1] + blob[3]) / 2f;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
