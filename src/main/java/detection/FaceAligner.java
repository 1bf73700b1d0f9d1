/*
 * Returns a new bitmap the size of the input in which the two eye landmarks lie on one horizontal
 * line. The first four landmark values are read as left and right eye x,y.
 */
package detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 人脸对齐：绕两眼中点旋转，使两眼连线水平
 */
public final class FaceAligner {

    private FaceAligner() {
    }

    public static Bitmap align(Bitmap bitmap, float[] landmarks) {
        // Eyes at (100,100) and (200,110) give about 5.7 degrees, and rotating by -5.7 about their
        // midpoint levels them.
        float angle = (float) Math.toDegrees(Math.atan2(landmarks[3] - landmarks[1], landmarks[2] - landmarks[0]));
        // 两眼已水平时原样复制
        if (angle == 0f) return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, (landmarks[0] + landmarks[2]) / 2f, (landmarks[1] + landmarks[3]) / 2f);
        // The canvas keeps the original size, so corners rotated out of frame are cut off and
        // uncovered areas stay transparent.
        Bitmap aligned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(aligned).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }
}
