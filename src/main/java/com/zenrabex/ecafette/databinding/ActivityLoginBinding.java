/*
 * Binds the login screen layout, rooted in a LinearLayout, to typed fields for the two Material
 * buttons, the username and password inputs, a progress bar and an error text. inflate creates the
 * view tree and passes it to bind, which finds each child by id and throws a NullPointerException
 * naming the first id it cannot find. Views are looked up in the order btnApiSettings, btnLogin,
 * etPassword, etUsername, progressBar, textInputError. That order decides which id is reported
 * when several are missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenrabex.ecafette.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnApiSettings;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textInputError;

  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnApiSettings, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername,
      @NonNull ProgressBar progressBar, @NonNull TextView textInputError) {
    this.rootView = rootView;
    this.btnApiSettings = btnApiSettings;
    this.btnLogin = btnLogin;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.progressBar = progressBar;
    this.textInputError = textInputError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form, with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view afterwards lets bind receive the
    // layout root itself. With attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this labelled block skips the constructor and leaves id holding the resource id
    // of the view just found missing.
    missingId: {
      id = R.id.btnApiSettings;
      MaterialButton btnApiSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnApiSettings == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textInputError;
      TextView textInputError = ViewBindings.findChildViewById(rootView, id);
      if (textInputError == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout root is of
      // another type.
      return new ActivityLoginBinding((LinearLayout) rootView, btnApiSettings, btnLogin, etPassword,
          etUsername, progressBar, textInputError);
    }
    // The message carries the full resource name, for example com.zenrabex.ecafette:id/etPassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
