/*
 * Holds typed references to the seven required child views of the fragment_settings layout, whose
 * root is a ScrollView. Both inflate methods load the layout and hand the root to bind. bind looks
 * up each child by id in declaration order and throws a NullPointerException naming the first id
 * it cannot find. Otherwise it builds the binding through the private constructor, so every public
 * field is non-null.
 */
package com.zenrabex.ecafette.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrabex.ecafette.R;

/**
 * Binds fragment_settings: licence, dark mode, quick sale, manual sync and the admin door.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The inflated root. bind casts the incoming view to ScrollView, so this binding only fits a
   * layout whose root is a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnApiSettings;

  @NonNull
  public final MaterialButton btnSyncNow;

  @NonNull
  public final ProgressBar progressBarSync;

  @NonNull
  public final SwitchCompat switchDarkMode;

  @NonNull
  public final SwitchCompat switchQuickSale;

  @NonNull
  public final TextView tvLicenseStatus;

  @NonNull
  public final TextView tvSyncStatus;

  /**
   * Private constructor, reached only from bind once all seven lookups have returned a view.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnApiSettings, @NonNull MaterialButton btnSyncNow,
      @NonNull ProgressBar progressBarSync, @NonNull SwitchCompat switchDarkMode,
      @NonNull SwitchCompat switchQuickSale, @NonNull TextView tvLicenseStatus,
      @NonNull TextView tvSyncStatus) {
    this.rootView = rootView;
    this.btnApiSettings = btnApiSettings;
    this.btnSyncNow = btnSyncNow;
    this.progressBarSync = progressBarSync;
    this.switchDarkMode = switchDarkMode;
    this.switchQuickSale = switchQuickSale;
    this.tvLicenseStatus = tvLicenseStatus;
    this.tvSyncStatus = tvSyncStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent and returns the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches manually. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // The parent was already given to the inflater for layout params. Adding the view here is the
    // only step that attaches it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this block leaves id set to the lookup that failed and jumps past the return to
    // the exception.
    missingId: {
      id = R.id.btnApiSettings;
      MaterialButton btnApiSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnApiSettings == null) {
        break missingId;
      }

      // Each id is stored before its lookup. If, say, switchQuickSale were missing, the message
      // would name that id, and no lookup after it would run.
      id = R.id.btnSyncNow;
      MaterialButton btnSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncNow == null) {
        break missingId;
      }

      id = R.id.progressBarSync;
      ProgressBar progressBarSync = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSync == null) {
        break missingId;
      }

      id = R.id.switchDarkMode;
      SwitchCompat switchDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDarkMode == null) {
        break missingId;
      }

      id = R.id.switchQuickSale;
      SwitchCompat switchQuickSale = ViewBindings.findChildViewById(rootView, id);
      if (switchQuickSale == null) {
        break missingId;
      }

      id = R.id.tvLicenseStatus;
      TextView tvLicenseStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLicenseStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      // Reached only when none of the seven lookups broke out. The root is cast, not looked up.
      return new FragmentSettingsBinding((ScrollView) rootView, btnApiSettings, btnSyncNow,
          progressBarSync, switchDarkMode, switchQuickSale, tvLicenseStatus, tvSyncStatus);
    }
    // Turns the numeric id into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
