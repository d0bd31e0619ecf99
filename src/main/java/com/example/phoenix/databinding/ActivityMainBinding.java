/*
 * Gives typed, ready-made references to the views of the activity_main layout so callers skip
 * repeated id lookups. Either inflate overload builds the layout and passes its root to bind. bind
 * looks up each required child by id and either builds the binding or throws, naming the first id
 * it could not find. Every field is final and set once in the private constructor, so a binding
 * exists only when all twenty views were found. The layout's root must be a ConstraintLayout,
 * since bind casts it.
 */
package com.example.phoenix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.phoenix.R;
import com.google.android.material.card.MaterialCardView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final MaterialCardView btnCentralCamera;

  @NonNull
  public final Button btnScanQr;

  @NonNull
  public final MaterialCardView cardDashboard;

  @NonNull
  public final ImageView ivAppLogo;

  @NonNull
  public final ImageView ivCameraIcon;

  @NonNull
  public final ImageView ivChartWave;

  @NonNull
  public final LinearLayout llHeader;

  @NonNull
  public final LinearLayout llStatusBadge;

  @NonNull
  public final LinearLayout llStatusContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvActiveNodes;

  @NonNull
  public final TextView tvDpnBanner;

  @NonNull
  public final TextView tvErrorAlert;

  @NonNull
  public final TextView tvIpAddress;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvStatusLabel;

  @NonNull
  public final TextView tvTotalTraffic;

  @NonNull
  public final View vStatusDot;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomArea,
      @NonNull MaterialCardView btnCentralCamera, @NonNull Button btnScanQr,
      @NonNull MaterialCardView cardDashboard, @NonNull ImageView ivAppLogo,
      @NonNull ImageView ivCameraIcon, @NonNull ImageView ivChartWave,
      @NonNull LinearLayout llHeader, @NonNull LinearLayout llStatusBadge,
      @NonNull LinearLayout llStatusContainer, @NonNull ProgressBar progressBar,
      @NonNull TextView tvActiveNodes, @NonNull TextView tvDpnBanner, @NonNull TextView tvErrorAlert,
      @NonNull TextView tvIpAddress, @NonNull TextView tvLocation, @NonNull TextView tvStatusLabel,
      @NonNull TextView tvTotalTraffic, @NonNull View vStatusDot) {
    this.rootView = rootView;
    this.bottomArea = bottomArea;
    this.btnCentralCamera = btnCentralCamera;
    this.btnScanQr = btnScanQr;
    this.cardDashboard = cardDashboard;
    this.ivAppLogo = ivAppLogo;
    this.ivCameraIcon = ivCameraIcon;
    this.ivChartWave = ivChartWave;
    this.llHeader = llHeader;
    this.llStatusBadge = llStatusBadge;
    this.llStatusContainer = llStatusContainer;
    this.progressBar = progressBar;
    this.tvActiveNodes = tvActiveNodes;
    this.tvDpnBanner = tvDpnBanner;
    this.tvErrorAlert = tvErrorAlert;
    this.tvIpAddress = tvIpAddress;
    this.tvLocation = tvLocation;
    this.tvStatusLabel = tvStatusLabel;
    this.tvTotalTraffic = tvTotalTraffic;
    this.vStatusDot = vStatusDot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the view a caller hands to setContentView or adds to a hierarchy; the child fields
    // all sit somewhere beneath it.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means LayoutInflater has no container to build the root's layout params
    // from, and nothing is attached, so the caller must place the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for its layout params and attach is always false here, because
    // inflating with attach true would return the parent instead of the layout root that bind
    // needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this call throws a
      // NullPointerException after inflation has already happened.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each failed lookup breaks out with id still holding the id that failed, which
    // skips the constructor and falls through to the throw after the block.
    missingId: {
      // Lookups run in field order and stop at the first miss. If llHeader were absent, the seven
      // checks before it pass, id is left at R.id.llHeader, and only that name is reported.
      id = R.id.bottomArea;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when no
      // view carries this id; a view with the right id but another type would fail at the
      // assignment with a ClassCastException.
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.btnCentralCamera;
      MaterialCardView btnCentralCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCentralCamera == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      Button btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.cardDashboard;
      MaterialCardView cardDashboard = ViewBindings.findChildViewById(rootView, id);
      if (cardDashboard == null) {
        break missingId;
      }

      id = R.id.ivAppLogo;
      ImageView ivAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivAppLogo == null) {
        break missingId;
      }

      id = R.id.ivCameraIcon;
      ImageView ivCameraIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraIcon == null) {
        break missingId;
      }

      id = R.id.ivChartWave;
      ImageView ivChartWave = ViewBindings.findChildViewById(rootView, id);
      if (ivChartWave == null) {
        break missingId;
      }

      id = R.id.llHeader;
      LinearLayout llHeader = ViewBindings.findChildViewById(rootView, id);
      if (llHeader == null) {
        break missingId;
      }

      id = R.id.llStatusBadge;
      LinearLayout llStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (llStatusBadge == null) {
        break missingId;
      }

      id = R.id.llStatusContainer;
      LinearLayout llStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (llStatusContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvActiveNodes;
      TextView tvActiveNodes = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveNodes == null) {
        break missingId;
      }

      id = R.id.tvDpnBanner;
      TextView tvDpnBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvDpnBanner == null) {
        break missingId;
      }

      id = R.id.tvErrorAlert;
      TextView tvErrorAlert = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorAlert == null) {
        break missingId;
      }

      id = R.id.tvIpAddress;
      TextView tvIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvIpAddress == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvStatusLabel;
      TextView tvStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusLabel == null) {
        break missingId;
      }

      id = R.id.tvTotalTraffic;
      TextView tvTotalTraffic = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTraffic == null) {
        break missingId;
      }

      id = R.id.vStatusDot;
      View vStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (vStatusDot == null) {
        break missingId;
      }

      // Reached only when all twenty views were found; the cast throws a ClassCastException if the
      // inflated layout's root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomArea, btnCentralCamera,
          btnScanQr, cardDashboard, ivAppLogo, ivCameraIcon, ivChartWave, llHeader, llStatusBadge,
          llStatusContainer, progressBar, tvActiveNodes, tvDpnBanner, tvErrorAlert, tvIpAddress,
          tvLocation, tvStatusLabel, tvTotalTraffic, vStatusDot);
    }
    // getResourceName turns the numeric id into the package:type/entry form, for example
    // com.example.phoenix:id/llHeader, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means a caller gets a binding with every view present or
    // an exception, never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
