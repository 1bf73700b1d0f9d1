/*
 * Static helper that cuts a face box out of a larger bitmap.
 */
package crop;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 按矩形裁剪图片，矩形超出部分被截掉
 */
public final class BitmapCropper {

    private BitmapCropper() {
    }

    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        int left = Math.max(rect.left, 0);
        int top = Math.max(rect.top, 0);
        int right = Math.min(rect.right, bitmap.getWidth());
        int bottom = Math.min(rect.bottom, bitmap.getHeight());
        // A rectangle lying wholly outside the bitmap leaves a zero or negative size, which
        // createBitmap rejects with an exception.
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
