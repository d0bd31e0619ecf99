// Stand-in for CameraX (androidx.camera:camera-core is not served here): which camera to open.
// The stand-in device has one lens, so the selector only names it.
package androidx.camera.core;

public final class CameraSelector {
  /**
   * CameraX's version filters for the back-facing lens; this one filters nothing.
   */
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
