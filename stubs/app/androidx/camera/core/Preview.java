// Stand-in for CameraX (androidx.camera:camera-core is not served here): the use case that shows
// what the lens sees on a surface provider, such as PreviewView's.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
  /** Receives each picture that the lens sees. */
  public interface SurfaceProvider {
    /**
     * CameraX's SurfaceProvider instead gets onSurfaceRequested with a SurfaceRequest; this stub
     * passes a Bitmap.
     */
    void onFrame(Bitmap picture);
  }

  private volatile SurfaceProvider surfaceProvider;

  private Preview() {}

  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    this.surfaceProvider = surfaceProvider;
  }

  @Override
  public void onFrame(Bitmap picture, byte[] luminance) {
    SurfaceProvider provider = surfaceProvider;
    if (provider != null) {
      provider.onFrame(picture);
    }
  }

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
