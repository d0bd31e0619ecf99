// Stand-in for CameraX (androidx.camera:camera-view is not served here): the view that shows the
// camera preview. It draws each picture that its surface provider receives.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
  private final ImageView picture;

  public PreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    picture = new ImageView(context);
    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public Preview.SurfaceProvider getSurfaceProvider() {
    // Real CameraX passes its surface provider a SurfaceRequest to fill; this one receives
    // bitmaps.
    return frame -> post(() -> picture.setImageBitmap(frame));
  }
}
