/*
 * Gives typed access to the views of the enrollment_fragment_zero_touch layout and to the
 * EnrollmentActivityVM they display. The layout has server address, user name and password inputs,
 * each inside its own TextInputLayout, plus a start button. The constructor keeps each view from
 * the inflated tree in a public final field. The static inflate overloads create a new tree from
 * R.layout.enrollment_fragment_zero_touch, and the bind overloads wrap an existing one; each hands
 * the work to ViewDataBinding, which returns the concrete subclass. getViewmodel reads the
 * viewmodel, and the abstract setViewmodel writes it.
 */
package com.telledex.dpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public abstract class EnrollmentFragmentZeroTouchBinding extends ViewDataBinding {
  @NonNull
  public final ImageView telledexLogo;

  @NonNull
  public final Button buttonStartEnrollment;

  @NonNull
  public final TextInputEditText editTextServerAddress;

  @NonNull
  public final TextInputLayout editTextServerAddressInputLayout;

  @NonNull
  public final TextInputEditText editTextUserName;

  @NonNull
  public final TextInputLayout editTextUserNameInputLayout;

  @NonNull
  public final TextInputEditText editTextUserPassword;

  @NonNull
  public final TextInputLayout editTextUserPasswordLayout;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final FrameLayout layoutEnrollment;

  @Bindable
  protected EnrollmentActivityVM mViewmodel;

  /**
   * _localFieldCount is passed to ViewDataBinding as the number of observable slots; every view
   * argument must come from the same inflated enrollment_fragment_zero_touch tree.
   */
  protected EnrollmentFragmentZeroTouchBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView telledexLogo, Button buttonStartEnrollment,
      TextInputEditText editTextServerAddress,
      TextInputLayout editTextServerAddressInputLayout, TextInputEditText editTextUserName,
      TextInputLayout editTextUserNameInputLayout, TextInputEditText editTextUserPassword,
      TextInputLayout editTextUserPasswordLayout, Guideline guideline,
      FrameLayout layoutEnrollment) {
    super(_bindingComponent, _root, _localFieldCount);
    this.telledexLogo = telledexLogo;
    this.buttonStartEnrollment = buttonStartEnrollment;
    this.editTextServerAddress = editTextServerAddress;
    this.editTextServerAddressInputLayout = editTextServerAddressInputLayout;
    this.editTextUserName = editTextUserName;
    this.editTextUserNameInputLayout = editTextUserNameInputLayout;
    this.editTextUserPassword = editTextUserPassword;
    this.editTextUserPasswordLayout = editTextUserPasswordLayout;
    this.guideline = guideline;
    this.layoutEnrollment = layoutEnrollment;
  }

  /**
   * Abstract, so storing a new viewmodel and applying it to the views is left to the concrete
   * binding.
   */
  public abstract void setViewmodel(@Nullable EnrollmentActivityVM viewmodel);

  @Nullable
  public EnrollmentActivityVM getViewmodel() {
    return mViewmodel;
  }

  /**
   * Unlike the overloads without a parent, this one lets root supply layout parameters for the new
   * tree.
   */
  @NonNull
  public static EnrollmentFragmentZeroTouchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Reads the default component and passes it on.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnrollmentFragmentZeroTouchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root gives layout parameters only and the new tree is not added to
    // it.
    return ViewDataBinding.<EnrollmentFragmentZeroTouchBinding>inflateInternal(inflater, R.layout.enrollment_fragment_zero_touch, root, attachToRoot, component);
  }

  @NonNull
  public static EnrollmentFragmentZeroTouchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EnrollmentFragmentZeroTouchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the tree has no parent layout parameters
    // until the caller adds it.
    return ViewDataBinding.<EnrollmentFragmentZeroTouchBinding>inflateInternal(inflater, R.layout.enrollment_fragment_zero_touch, null, false, component);
  }

  public static EnrollmentFragmentZeroTouchBinding bind(@NonNull View view) {
    // Uses the default component, like the inflate overloads that take no component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EnrollmentFragmentZeroTouchBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes view is the root of an inflated enrollment_fragment_zero_touch layout.
    return (EnrollmentFragmentZeroTouchBinding)bind(component, view, R.layout.enrollment_fragment_zero_touch);
  }
}
