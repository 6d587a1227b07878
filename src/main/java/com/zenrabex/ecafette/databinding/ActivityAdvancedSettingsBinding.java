/*
 * Binds the advanced settings layout, whose root is a ScrollView, to typed fields for its buttons,
 * text inputs, switch and scan label. Callers get an instance through inflate or bind, and inflate
 * builds the view tree and then hands the root to bind. bind looks up each child view by id in a
 * fixed order and throws a NullPointerException at the first one absent from the layout. A
 * successful instance therefore always holds all eleven views, none of them null.
 */
package com.zenrabex.ecafette.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrabex.ecafette.R;

public final class ActivityAdvancedSettingsBinding implements ViewBinding {
  /**
   * The root is private and is exposed only through getRoot, which returns it typed as a
   * ScrollView rather than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnRefreshBluetooth;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnScanBluetooth;

  @NonNull
  public final Button btnScanQr;

  @NonNull
  public final EditText edtBluetoothMac;

  @NonNull
  public final EditText etApiUrl;

  @NonNull
  public final EditText etDeviceLabel;

  @NonNull
  public final EditText etShopAddress;

  @NonNull
  public final EditText etShopPhone;

  @NonNull
  public final SwitchCompat switchControlStub;

  @NonNull
  public final TextView tvScan;

  /**
   * Private, so instances come only from bind, after every view has been checked to be non-null.
   */
  private ActivityAdvancedSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnRefreshBluetooth, @NonNull Button btnSave,
      @NonNull Button btnScanBluetooth, @NonNull Button btnScanQr,
      @NonNull EditText edtBluetoothMac, @NonNull EditText etApiUrl,
      @NonNull EditText etDeviceLabel, @NonNull EditText etShopAddress,
      @NonNull EditText etShopPhone, @NonNull SwitchCompat switchControlStub,
      @NonNull TextView tvScan) {
    this.rootView = rootView;
    this.btnRefreshBluetooth = btnRefreshBluetooth;
    this.btnSave = btnSave;
    this.btnScanBluetooth = btnScanBluetooth;
    this.btnScanQr = btnScanQr;
    this.edtBluetoothMac = edtBluetoothMac;
    this.etApiUrl = etApiUrl;
    this.etDeviceLabel = etDeviceLabel;
    this.etShopAddress = etShopAddress;
    this.etShopPhone = etShopPhone;
    this.switchControlStub = switchControlStub;
    this.tvScan = tvScan;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout parameters from XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false and then added by hand, so bind
    // receives the same root either way. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_advanced_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its resource id in id before searching, so a break out of this block
    // leaves id naming the view that was not found.
    missingId: {
      id = R.id.btnRefreshBluetooth;
      Button btnRefreshBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshBluetooth == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnScanBluetooth;
      Button btnScanBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnScanBluetooth == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      Button btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.edtBluetoothMac;
      EditText edtBluetoothMac = ViewBindings.findChildViewById(rootView, id);
      if (edtBluetoothMac == null) {
        break missingId;
      }

      id = R.id.etApiUrl;
      EditText etApiUrl = ViewBindings.findChildViewById(rootView, id);
      if (etApiUrl == null) {
        break missingId;
      }

      id = R.id.etDeviceLabel;
      EditText etDeviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceLabel == null) {
        break missingId;
      }

      id = R.id.etShopAddress;
      EditText etShopAddress = ViewBindings.findChildViewById(rootView, id);
      if (etShopAddress == null) {
        break missingId;
      }

      id = R.id.etShopPhone;
      EditText etShopPhone = ViewBindings.findChildViewById(rootView, id);
      if (etShopPhone == null) {
        break missingId;
      }

      id = R.id.switchControlStub;
      SwitchCompat switchControlStub = ViewBindings.findChildViewById(rootView, id);
      if (switchControlStub == null) {
        break missingId;
      }

      id = R.id.tvScan;
      TextView tvScan = ViewBindings.findChildViewById(rootView, id);
      if (tvScan == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView; any other root type throws ClassCastException
      // here.
      return new ActivityAdvancedSettingsBinding((ScrollView) rootView, btnRefreshBluetooth,
          btnSave, btnScanBluetooth, btnScanQr, edtBluetoothMac, etApiUrl, etDeviceLabel,
          etShopAddress, etShopPhone, switchControlStub, tvScan);
    }
    // getResourceName returns the full package:type/entry form, so a missing Save button reads as
    // com.zenrabex.ecafette:id/btnSave.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
