/*
 * Binds the date filter dialog layout, a ScrollView root with start and end date pickers, to typed
 * fields. bind finds both pickers by id, end first and then start, and throws a
 * NullPointerException naming the first missing one. inflate builds the view tree and delegates to
 * bind.
 */
package com.zenrabex.ecafette.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrabex.ecafette.R;

public final class DialogDateFilterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final DatePicker datePickerEnd;

  @NonNull
  public final DatePicker datePickerStart;

  private DialogDateFilterBinding(@NonNull ScrollView rootView,
      @NonNull DatePicker datePickerEnd, @NonNull DatePicker datePickerStart) {
    this.rootView = rootView;
    this.datePickerEnd = datePickerEnd;
    this.datePickerStart = datePickerStart;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view to parent only when attachToParent is true, in
    // which case parent must not be null.
    View root = inflater.inflate(R.layout.dialog_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDateFilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break out of this block leaves id set to the picker that was not found.
    missingId: {
      id = R.id.datePickerEnd;
      DatePicker datePickerEnd = ViewBindings.findChildViewById(rootView, id);
      if (datePickerEnd == null) {
        break missingId;
      }

      id = R.id.datePickerStart;
      DatePicker datePickerStart = ViewBindings.findChildViewById(rootView, id);
      if (datePickerStart == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ScrollView.
      return new DialogDateFilterBinding((ScrollView) rootView, datePickerEnd, datePickerStart);
    }
    // For example, a missing start picker gives com.zenrabex.ecafette:id/datePickerStart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
