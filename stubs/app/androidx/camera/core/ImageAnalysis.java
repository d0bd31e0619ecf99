// Stand-in for CameraX (androidx.camera:camera-core is not served here): the use case that hands
// camera frames to an analyzer on its executor. As with CameraX's default strategy, frames that
// arrive while the analyzer still holds the last one are dropped.
package androidx.camera.core;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private final AtomicBoolean frameInUse = new AtomicBoolean();
  private volatile Executor executor;
  private volatile Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  @Override
  public void onFrame(Bitmap picture, byte[] luminance) {
    Analyzer target = analyzer;
    if (target == null || !frameInUse.compareAndSet(false, true)) {
      return;
    }
    ImageProxy image = new Frame(picture.getWidth(), picture.getHeight(), luminance);
    try {
      executor.execute(() -> target.analyze(image));
    } catch (RejectedExecutionException e) {
      image.close();
    }
  }

  private final class Frame implements ImageProxy, ImageProxy.PlaneProxy {
    private final int width;
    private final int height;
    private final ByteBuffer buffer;

    Frame(int width, int height, byte[] luminance) {
      this.width = width;
      this.height = height;
      this.buffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer();
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Only the Y plane, with a row stride equal to the width, in this stub; CameraX's default
     * YUV_420_888 output gives three planes and may pad rows.
     */
    @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {this}; }
    @Override public ByteBuffer getBuffer() { return buffer; }
    @Override public int getRowStride() { return width; }
    @Override public void close() { frameInUse.set(false); }
  }

  public static final class Builder {
    public ImageAnalysis build() {
      return new ImageAnalysis();
    }
  }
}
