/*
 * Binds the cart bottom sheet layout, rooted in a LinearLayout, to typed fields for its clear and
 * validate buttons, progress bar, cart RecyclerView and total text. inflate creates the views and
 * passes the root to bind. bind searches the root for each child by id in declaration order and,
 * at the first one not found, throws a NullPointerException with that id's resource name. A
 * returned instance therefore holds five non-null child views.
 */
package com.zenrabex.ecafette.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrabex.ecafette.R;

public final class BottomSheetCartBinding implements ViewBinding {
  /**
   * Kept private and returned typed as a LinearLayout by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearCart;

  @NonNull
  public final MaterialButton btnValidateBottomSheet;

  @NonNull
  public final ProgressBar progressBarBottomSheet;

  @NonNull
  public final RecyclerView rvCartBottomSheet;

  @NonNull
  public final TextView tvCartTotalBottomSheet;

  private BottomSheetCartBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearCart, @NonNull MaterialButton btnValidateBottomSheet,
      @NonNull ProgressBar progressBarBottomSheet, @NonNull RecyclerView rvCartBottomSheet,
      @NonNull TextView tvCartTotalBottomSheet) {
    this.rootView = rootView;
    this.btnClearCart = btnClearCart;
    this.btnValidateBottomSheet = btnValidateBottomSheet;
    this.progressBarBottomSheet = progressBarBottomSheet;
    this.rvCartBottomSheet = rvCartBottomSheet;
    this.tvCartTotalBottomSheet = tvCartTotalBottomSheet;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetCartBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the sheet's root layout parameters are not applied against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the root; addView below does that, and it requires parent
    // to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetCartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks to the code after this block, with id still set to the id that was
    // being searched.
    missingId: {
      id = R.id.btnClearCart;
      MaterialButton btnClearCart = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCart == null) {
        break missingId;
      }

      id = R.id.btnValidateBottomSheet;
      MaterialButton btnValidateBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnValidateBottomSheet == null) {
        break missingId;
      }

      id = R.id.progressBarBottomSheet;
      ProgressBar progressBarBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (progressBarBottomSheet == null) {
        break missingId;
      }

      id = R.id.rvCartBottomSheet;
      RecyclerView rvCartBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (rvCartBottomSheet == null) {
        break missingId;
      }

      id = R.id.tvCartTotalBottomSheet;
      TextView tvCartTotalBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (tvCartTotalBottomSheet == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new BottomSheetCartBinding((LinearLayout) rootView, btnClearCart,
          btnValidateBottomSheet, progressBarBottomSheet, rvCartBottomSheet, tvCartTotalBottomSheet);
    }
    // For a missing total text, this yields com.zenrabex.ecafette:id/tvCartTotalBottomSheet.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
