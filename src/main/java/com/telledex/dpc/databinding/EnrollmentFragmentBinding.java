/*
 * Gives typed access to the views of the enrollment_fragment layout and to the
 * EnrollmentActivityVM they display. The constructor takes each view found in an inflated tree and
 * keeps it in a public final field. The static inflate overloads create a new tree from
 * R.layout.enrollment_fragment, and the bind overloads wrap a tree that is already inflated. Both
 * kinds hand the work to ViewDataBinding, which returns the concrete subclass. The viewmodel sits
 * in mViewmodel; getViewmodel reads it, and the abstract setViewmodel writes it.
 */
package com.telledex.dpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telledex.dpc.R;
import com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class EnrollmentFragmentBinding extends ViewDataBinding {
  @NonNull
  public final ImageView telledexLogo;

  @NonNull
  public final Button buttonReadQRCode;

  @NonNull
  public final Button buttonStartEnrollment;

  @NonNull
  public final EditText editTextOneTimeToken;

  @NonNull
  public final TextInputEditText editTextServerAddress;

  @NonNull
  public final TextInputLayout editTextServerAddressInputLayout;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final FrameLayout layoutEnrollment;

  @Bindable
  protected EnrollmentActivityVM mViewmodel;

  /**
   * _localFieldCount is the number of observable slots the base class may watch; every view
   * argument must come from the same inflated enrollment_fragment tree.
   */
  protected EnrollmentFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView telledexLogo, Button buttonReadQRCode, Button buttonStartEnrollment,
      EditText editTextOneTimeToken, TextInputEditText editTextServerAddress,
      TextInputLayout editTextServerAddressInputLayout, Guideline guideline,
      FrameLayout layoutEnrollment) {
    super(_bindingComponent, _root, _localFieldCount);
    this.telledexLogo = telledexLogo;
    this.buttonReadQRCode = buttonReadQRCode;
    this.buttonStartEnrollment = buttonStartEnrollment;
    this.editTextOneTimeToken = editTextOneTimeToken;
    this.editTextServerAddress = editTextServerAddress;
    this.editTextServerAddressInputLayout = editTextServerAddressInputLayout;
    this.guideline = guideline;
    this.layoutEnrollment = layoutEnrollment;
  }

  /**
   * Abstract so the concrete binding can mark its own dirty state and schedule a rebind when it
   * stores the value.
   */
  public abstract void setViewmodel(@Nullable EnrollmentActivityVM viewmodel);

  @Nullable
  public EnrollmentActivityVM getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static EnrollmentFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Reads the default binding component and passes it on.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnrollmentFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the new tree is not added
    // to it.
    return ViewDataBinding.<EnrollmentFragmentBinding>inflateInternal(inflater, R.layout.enrollment_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static EnrollmentFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnrollmentFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the new tree gets no parent layout
    // parameters until the caller adds it somewhere.
    return ViewDataBinding.<EnrollmentFragmentBinding>inflateInternal(inflater, R.layout.enrollment_fragment, null, false, component);
  }

  public static EnrollmentFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EnrollmentFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an inflated enrollment_fragment layout.
    return (EnrollmentFragmentBinding)bind(component, view, R.layout.enrollment_fragment);
  }
}
