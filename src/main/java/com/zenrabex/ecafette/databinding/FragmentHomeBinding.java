/*
 * Holds typed references to the views of the fragment_home layout. Both inflate methods load that
 * layout and pass the root to bind. bind looks up every required child by id, in the order the
 * fields are declared, and stops at the first id it cannot find. It then throws a
 * NullPointerException that names that id. When every lookup succeeds, bind casts the root to
 * LinearLayout and passes it, with all found children, to the private constructor, so callers only
 * ever get a fully populated binding.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrabex.ecafette.R;

/**
 * Binds fragment_home: sales list with its loading, empty and error states, stats and session totals.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The inflated layout root. bind casts it to LinearLayout, so a layout whose root is some other
   * view type fails with a ClassCastException inside bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and set once by the constructor from a lookup that bind has
   * already checked for null. None of them is null on a constructed binding.
   */
  @NonNull
  public final MaterialButton btnFilter;

  @NonNull
  public final MaterialButton btnPrintPeriod;

  @NonNull
  public final MaterialButton btnRetry;

  /**
   * The empty-state and error-state containers are bound like every other view. The binding never
   * changes their visibility; the code that uses the binding does that.
   */
  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout errorState;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvSalesHistory;

  @NonNull
  public final LinearLayout statsLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvAverageTicket;

  @NonNull
  public final TextView tvEmptyMessage;

  @NonNull
  public final TextView tvEmptySubMessage;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvSalesCount;

  @NonNull
  public final TextView tvSessionSynced;

  @NonNull
  public final TextView tvSessionUnsynced;

  @NonNull
  public final TextView tvTotalSales;

  /**
   * Private, so bind is the only way to get an instance, and only after all 17 child lookups have
   * succeeded.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnFilter,
      @NonNull MaterialButton btnPrintPeriod, @NonNull MaterialButton btnRetry,
      @NonNull LinearLayout emptyState, @NonNull LinearLayout errorState,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvSalesHistory,
      @NonNull LinearLayout statsLayout, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvAverageTicket, @NonNull TextView tvEmptyMessage,
      @NonNull TextView tvEmptySubMessage, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvSalesCount, @NonNull TextView tvSessionSynced,
      @NonNull TextView tvSessionUnsynced, @NonNull TextView tvTotalSales) {
    this.rootView = rootView;
    this.btnFilter = btnFilter;
    this.btnPrintPeriod = btnPrintPeriod;
    this.btnRetry = btnRetry;
    this.emptyState = emptyState;
    this.errorState = errorState;
    this.progressBar = progressBar;
    this.rvSalesHistory = rvSalesHistory;
    this.statsLayout = statsLayout;
    this.swipeRefresh = swipeRefresh;
    this.tvAverageTicket = tvAverageTicket;
    this.tvEmptyMessage = tvEmptyMessage;
    this.tvEmptySubMessage = tvEmptySubMessage;
    this.tvErrorMessage = tvErrorMessage;
    this.tvSalesCount = tvSalesCount;
    this.tvSessionSynced = tvSessionSynced;
    this.tvSessionUnsynced = tvSessionUnsynced;
    this.tvTotalSales = tvTotalSales;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root comes back detached and the caller must add it
   * to a hierarchy itself.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches manually. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // parent is still passed to the inflater even when attachToParent is false. This lets the root
    // pick up layout params suited to that parent before the optional addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run whether or not the root was attached, because they only search below the
    // root.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any break out of this labelled block skips the return and lands on the error path, with id
    // still holding the lookup that failed. The return is reached only when all 17 views were
    // found.
    missingId: {
      // id is assigned before each lookup so the error path can report it. For example, if only
      // tvSalesCount is absent, the first 13 lookups pass and id equals R.id.tvSalesCount at the
      // break.
      id = R.id.btnFilter;
      // findChildViewById returns null when no view with this id exists under the root. That null
      // is what triggers the break.
      MaterialButton btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnPrintPeriod;
      MaterialButton btnPrintPeriod = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintPeriod == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.errorState;
      LinearLayout errorState = ViewBindings.findChildViewById(rootView, id);
      if (errorState == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvSalesHistory;
      RecyclerView rvSalesHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvSalesHistory == null) {
        break missingId;
      }

      id = R.id.statsLayout;
      LinearLayout statsLayout = ViewBindings.findChildViewById(rootView, id);
      if (statsLayout == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvAverageTicket;
      TextView tvAverageTicket = ViewBindings.findChildViewById(rootView, id);
      if (tvAverageTicket == null) {
        break missingId;
      }

      id = R.id.tvEmptyMessage;
      TextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessage == null) {
        break missingId;
      }

      id = R.id.tvEmptySubMessage;
      TextView tvEmptySubMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptySubMessage == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvSalesCount;
      TextView tvSalesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSalesCount == null) {
        break missingId;
      }

      id = R.id.tvSessionSynced;
      TextView tvSessionSynced = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionSynced == null) {
        break missingId;
      }

      id = R.id.tvSessionUnsynced;
      TextView tvSessionUnsynced = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionUnsynced == null) {
        break missingId;
      }

      id = R.id.tvTotalSales;
      TextView tvTotalSales = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSales == null) {
        break missingId;
      }

      // The root itself is not looked up; it is the view passed in, cast to the layout's root
      // type.
      return new FragmentHomeBinding((LinearLayout) rootView, btnFilter, btnPrintPeriod, btnRetry,
          emptyState, errorState, progressBar, rvSalesHistory, statsLayout, swipeRefresh,
          tvAverageTicket, tvEmptyMessage, tvEmptySubMessage, tvErrorMessage, tvSalesCount,
          tvSessionSynced, tvSessionUnsynced, tvTotalSales);
    }
    // getResourceName gives the full package:type/entry form, for example
    // com.zenrabex.ecafette:id/btnRetry. This makes the message point straight at the id missing
    // from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required id therefore fails here, when the binding is created, rather
    // than later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
