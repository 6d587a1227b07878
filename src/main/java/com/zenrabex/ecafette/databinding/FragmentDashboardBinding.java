/*
 * View binding for the fragment_dashboard layout: it holds typed references to ten views under a
 * LinearLayout root. inflate creates the view tree, and bind looks up every required id in a fixed
 * order. If any view is missing, bind throws a NullPointerException that names the missing
 * resource. The fields are final, so a binding object always refers to the views of the tree it
 * was built from.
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
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrabex.ecafette.R;

/**
 * Binds fragment_dashboard: toolbar, search, product list, offline banner and cart button.
 */
public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Filled only by bind, from the view it was given, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnShowCart;

  @NonNull
  public final TextView offlineBlockedBanner;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvProducts;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvCartTotal;

  @NonNull
  public final TextView tvError;

  /**
   * Private, so the static bind method is the only way to create a binding.
   */
  private FragmentDashboardBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnRetry,
      @NonNull MaterialButton btnShowCart, @NonNull TextView offlineBlockedBanner,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvProducts,
      @NonNull SearchView searchView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull Toolbar toolbar, @NonNull TextView tvCartTotal, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.btnShowCart = btnShowCart;
    this.offlineBlockedBanner = offlineBlockedBanner;
    this.progressBar = progressBar;
    this.rvProducts = rvProducts;
    this.searchView = searchView;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.tvCartTotal = tvCartTotal;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout parameters declared on the layout's root element are not applied
    // when it is inflated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches manually. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Before each lookup the id is stored in id, so when a break leaves the block, id holds the
    // first missing view. If both toolbar and tvError are missing, only toolbar is reported.
    missingId: {
      id = R.id.btnRetry;
      // findChildViewById searches the root's descendants, not the root view itself.
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnShowCart;
      MaterialButton btnShowCart = ViewBindings.findChildViewById(rootView, id);
      if (btnShowCart == null) {
        break missingId;
      }

      id = R.id.offlineBlockedBanner;
      TextView offlineBlockedBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineBlockedBanner == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvProducts;
      RecyclerView rvProducts = ViewBindings.findChildViewById(rootView, id);
      if (rvProducts == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCartTotal;
      TextView tvCartTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvCartTotal == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The root must be a LinearLayout, or the cast
      // fails.
      return new FragmentDashboardBinding((LinearLayout) rootView, btnRetry, btnShowCart,
          offlineBlockedBanner, progressBar, rvProducts, searchView, swipeRefresh, toolbar,
          tvCartTotal, tvError);
    }
    // getResourceName returns the full name, for example "com.zenrabex.ecafette:id/tvError".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
