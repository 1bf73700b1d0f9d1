// Stand-in for CameraX's ImageProxy: a camera frame (RGBA_8888, one plane) as the caller hands it in.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
