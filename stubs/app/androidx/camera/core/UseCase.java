// Stand-in for CameraX (androidx.camera:camera-core is not served here): the base of the use cases
// that a camera provider binds.
package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * CameraX's UseCase has no onFrame method.
 */
public abstract class UseCase {
  /**
   * The stand-in camera's feed: each frame comes as the picture the lens sees and its luminance,
   * one byte a pixel, row by row.
   */
  public abstract void onFrame(Bitmap picture, byte[] luminance);
}
