/*
 * Binds the activity_qr_scanner layout in the same way, with four required views: a back button, a
 * camera PreviewView, a scan frame view and an instruction text. inflate builds the layout and
 * bind looks up each view, so a missing view is reported by its resource name.
 */
package com.example.phoenix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.phoenix.R;

public final class ActivityQrScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final View scanFrame;

  @NonNull
  public final TextView tvScanInstruction;

  /**
   * Only bind calls this, after all four lookups succeed, so every field is non-null.
   */
  private ActivityQrScannerBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBack,
      @NonNull PreviewView previewView, @NonNull View scanFrame,
      @NonNull TextView tvScanInstruction) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.previewView = previewView;
    this.scanFrame = scanFrame;
    this.tvScanInstruction = tvScanInstruction;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens separately below so bind receives
    // the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_qr_scanner, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrScannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup breaks out with id left at the missing view's id, skipping the constructor
    // and reaching the throw.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.scanFrame;
      View scanFrame = ViewBindings.findChildViewById(rootView, id);
      if (scanFrame == null) {
        break missingId;
      }

      id = R.id.tvScanInstruction;
      TextView tvScanInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvScanInstruction == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout.
      return new ActivityQrScannerBinding((ConstraintLayout) rootView, btnBack, previewView,
          scanFrame, tvScanInstruction);
    }
    // The numeric id becomes a name such as com.example.phoenix:id/scanFrame for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
