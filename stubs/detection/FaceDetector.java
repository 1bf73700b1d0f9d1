// Stand-in for the face detection model: finds the drawn faces in a picture (DrawnFaceReader) as DetectedFace boxes.
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private boolean closed;

    public FaceDetector(AssetManager assets) {
    }

    /** Faces at least minFaceSize tall; empty for a null bitmap. */
    public List<DetectedFace> detect(Bitmap bitmap, int minFaceSize) {
        if (closed) throw new IllegalStateException("detector closed");
        List<DetectedFace> faces = new ArrayList<>();
        if (bitmap == null) return faces;
        for (DrawnFaceReader.Reading r : DrawnFaceReader.read(bitmap, minFaceSize)) {
            faces.add(new DetectedFace(r.box, r.score, r.landmarks));
        }
        return faces;
    }

    public void close() {
        closed = true;
    }
}
