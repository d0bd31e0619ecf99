// Stand-in for CameraX (androidx.camera:camera-lifecycle is not served here), with a stand-in
// camera device: the image file that the system property phoenixnet.camera.image names stands for
// what the lens sees. While the bound lifecycle is started, the lens sends that picture and its
// luminance to every bound use case about ten times a second. With no image set, no frame comes,
// as with a covered lens.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProcessCameraProvider {
  public static final String CAMERA_IMAGE_PROPERTY = "phoenixnet.camera.image";
  private static final long FRAME_INTERVAL_MS = 100;

  private final List<UseCase> bound = new CopyOnWriteArrayList<>();
  private Thread lens;

  private ProcessCameraProvider() {}

  /**
   * Makes a new provider on every call and ignores the context; CameraX hands out one provider per
   * process.
   */
  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(new ProcessCameraProvider());
  }

  /**
   * Returns nothing and ignores the selector; CameraX's version returns the Camera and throws
   * IllegalArgumentException when no camera matches.
   */
  public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    bound.addAll(Arrays.asList(useCases));
    owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      if (event == Lifecycle.Event.ON_START) {
        openLens();
      } else if (event == Lifecycle.Event.ON_STOP) {
        closeLens();
      } else if (event == Lifecycle.Event.ON_DESTROY) {
        unbindAll();
      }
    });
  }

  public void unbindAll() {
    closeLens();
    bound.clear();
  }

  private synchronized void openLens() {
    Bitmap picture = lens == null ? sceneInView() : null;
    if (picture == null) {
      return;
    }
    byte[] luminance = luminance(picture);
    lens = new Thread(() -> {
      try {
        while (!Thread.currentThread().isInterrupted()) {
          for (UseCase useCase : bound) {
            useCase.onFrame(picture, luminance);
          }
          Thread.sleep(FRAME_INTERVAL_MS);
        }
      } catch (InterruptedException e) {
        // The lens was closed.
      }
    }, "CameraLens");
    lens.setDaemon(true);
    lens.start();
  }

  private synchronized void closeLens() {
    if (lens != null) {
      lens.interrupt();
      lens = null;
    }
  }

  /** The picture that the lens sees, or null when no readable image is set. */
  private static Bitmap sceneInView() {
    String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
    if (path == null) {
      return null;
    }
    try {
      byte[] file = Files.readAllBytes(Paths.get(path));
      return BitmapFactory.decodeByteArray(file, 0, file.length);
    } catch (IOException e) {
      return null;
    }
  }

  /** The Y of each pixel, from its red, green and blue (ITU-R BT.601 weights). */
  private static byte[] luminance(Bitmap picture) {
    int width = picture.getWidth();
    int height = picture.getHeight();
    int[] pixels = new int[width * height];
    picture.getPixels(pixels, 0, width, 0, 0, width, height);
    byte[] y = new byte[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      y[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
    }
    return y;
  }
}
