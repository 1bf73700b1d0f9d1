/*
 * Holds one detection: a mutable box, a score and ten landmark coordinates. calibrate and
 * setImageSize change the box in place, so the Rect returned by getBounds reflects them.
 * mirroredRect returns a new Rect instead.
 */
package detection;

import android.graphics.Rect;

/**
 * 检测器的结果：人脸框、置信度、5 个关键点
 */
public class DetectedFace {
    // 10 floats: lEye x,y, rEye x,y, nose x,y, mouthL x,y, mouthR x,y
    public final float[] landmarks;
    private final Rect bounds;
    private final float score;

    public DetectedFace(Rect bounds, float score, float[] landmarks) {
        this.bounds = bounds;
        this.score = score;
        this.landmarks = landmarks;
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getScore() {
        return score;
    }

    // 以中心为准扩成正方形，边长取长边
    public void calibrate() {
        int side = Math.max(bounds.width(), bounds.height());
        // Example: a 100x60 box centred at (200,150) becomes 100x100, running from (150,100) to
        // (250,200).
        int left = bounds.centerX() - side / 2;
        int top = bounds.centerY() - side / 2;
        bounds.set(left, top, left + side, top + side);
    }

    // 人脸框限制在图片内
    public void setImageSize(int w, int h) {
        // Clipping alone leaves an empty box when the face lies wholly outside the image, which
        // isValid then reports as false.
        bounds.set(Math.max(bounds.left, 0), Math.max(bounds.top, 0),
                Math.min(bounds.right, w), Math.min(bounds.bottom, h));
    }

    public Rect mirroredRect(boolean mirror, int width) {
        // Example: with width 640, a box from left 100 to right 200 becomes 440 to 540.
        if (mirror) return new Rect(width - bounds.right, bounds.top, width - bounds.left, bounds.bottom);
        return new Rect(bounds);
    }

    public boolean isValid() {
        return !bounds.isEmpty();
    }

    public boolean isInsideBounds(int w, int h) {
        return bounds.left >= 0 && bounds.top >= 0 && bounds.right <= w && bounds.bottom <= h;
    }
}
