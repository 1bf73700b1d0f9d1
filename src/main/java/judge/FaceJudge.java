/*
 * Judges, one frame at a time, whether an ML Kit face shows the requested action; ACCURATE uses
 * stricter limits than FAST. Mouth and smile read only the current face, and a blink needs an
 * earlier open-eyed frame. Shake and nod need the kept frames to swing past the limit on both
 * sides. The caller's list is appended and trimmed on every call before the swing checks read it.
 */
package judge;

import android.graphics.PointF;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.List;

/**
 * 动作活体判断：1 张嘴，2 微笑，3 眨眼，4 摇头，5 点头。
 * frames 保存历史帧（最多最近 30 帧），动作通过后由调用方清空。
 */
public final class FaceJudge {

    private static final int MAX_FRAMES = 30;

    public static boolean judge(int action, Face face, List<Face> frames, MotionLivenessMode mode) {
        boolean accurate = mode == MotionLivenessMode.ACCURATE;
        boolean passed = false;
        switch (action) {
            case 1: // 张嘴
                // Openness is how far the mouth bottom lies below the corners' mean height,
                // divided by the mouth width.
                passed = mouthOpenness(face) > (accurate ? 0.3f : 0.2f);
                break;
            case 2: // 微笑
                Float smile = face.getSmilingProbability();
                passed = smile != null && smile > (accurate ? 0.7f : 0.5f);
                break;
            case 3: // 眨眼：之前有睁眼帧，当前闭眼
                // Both limits tighten in ACCURATE: the eyes must be more closed now and must have
                // been more open before.
                float closed = accurate ? 0.2f : 0.3f;
                float open = accurate ? 0.6f : 0.4f;
                if (eyesAtMost(face, closed)) {
                    // The history is scanned before the current face is appended, so one frame
                    // cannot count as both open and closed.
                    for (Face f : frames) {
                        if (eyesAtLeast(f, open)) {
                            passed = true;
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }

        frames.add(face);
        while (frames.size() > MAX_FRAMES) {
            frames.remove(0);
        }

        if (action == 4) { // 摇头：左右都超过阈值
            // Example: kept yaws of 14 and -13 pass FAST (limit 12) but not ACCURATE (limit 20).
            passed = swings(frames, false, accurate ? 20f : 12f);
        } else if (action == 5) { // 点头：上下都超过阈值（眼睛只在上半脸，低头最多约 -9 度）
            passed = swings(frames, true, accurate ? 8f : 5f);
        }
        return passed;
    }

    private static boolean swings(List<Face> frames, boolean pitch, float limit) {
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        for (Face f : frames) {
            float angle = pitch ? f.getHeadEulerAngleX() : f.getHeadEulerAngleY();
            max = Math.max(max, angle);
            min = Math.min(min, angle);
        }
        // Both comparisons are strict, so a swing to exactly the limit does not count.
        return max > limit && min < -limit;
    }

    private static float mouthOpenness(Face face) {
        FaceLandmark bottom = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
        FaceLandmark left = face.getLandmark(FaceLandmark.MOUTH_LEFT);
        FaceLandmark right = face.getLandmark(FaceLandmark.MOUTH_RIGHT);
        if (bottom == null || left == null || right == null) {
            return 0f;
        }
        PointF b = bottom.getPosition();
        PointF l = left.getPosition();
        PointF r = right.getPosition();
        float width = r.x - l.x;
        if (width <= 0) {
            return 0f;
        }
        // Image y grows downward, so an open mouth gives a positive value. Corners at y 200, a
        // bottom at 230 and width 100 give 0.3, which passes FAST but not ACCURATE.
        return (b.y - (l.y + r.y) / 2f) / width;
    }

    private static boolean eyesAtLeast(Face face, float value) {
        Float l = face.getLeftEyeOpenProbability();
        Float r = face.getRightEyeOpenProbability();
        return l != null && r != null && l >= value && r >= value;
    }

    private static boolean eyesAtMost(Face face, float value) {
        Float l = face.getLeftEyeOpenProbability();
        Float r = face.getRightEyeOpenProbability();
        return l != null && r != null && l <= value && r <= value;
    }
}
