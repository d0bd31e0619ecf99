// Stand-in for CameraX (androidx.camera:camera-core is not served here): one camera frame, handed
// to an analyzer, which closes it when done.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
  int getWidth();

  int getHeight();

  /** Plane 0 holds the luminance (Y), one byte a pixel. */
  PlaneProxy[] getPlanes();

  @Override
  void close();

  /**
   * Has no getPixelStride here, unlike CameraX's PlaneProxy.
   */
  interface PlaneProxy {
    ByteBuffer getBuffer();

    int getRowStride();
  }
}
