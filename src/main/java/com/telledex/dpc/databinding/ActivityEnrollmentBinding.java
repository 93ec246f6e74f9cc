package com.telledex.dpc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telledex.dpc.R;

/**
 * Binding for R.layout.activity_enrollment; concrete subclasses supply the view lookups, this type
 * only exposes the single contentFrame view.
 */
public abstract class ActivityEnrollmentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentFrame;

  protected ActivityEnrollmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentFrame = contentFrame;
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the deprecated overload with the default component, so all inflation paths go
    // through inflateInternal with the same layout id.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_enrollment, root,
   *     attachToRoot, bindingComponent)
   */
  @NonNull
  @Deprecated
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed here, so callers cannot inflate a different layout into this binding
    // type.
    return ViewDataBinding.<ActivityEnrollmentBinding>inflateInternal(inflater, R.layout.activity_enrollment, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the view is never attached; the caller must add getRoot() to a hierarchy or
    // pass it to setContentView.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_enrollment, null, false,
   *     bindingComponent)
   */
  @NonNull
  @Deprecated
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing null parent with attachToRoot false means root layout params from the XML are not
    // resolved against any container.
    return ViewDataBinding.<ActivityEnrollmentBinding>inflateInternal(inflater, R.layout.activity_enrollment, null, false, component);
  }

  public static ActivityEnrollmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, bindingComponent)
   */
  @Deprecated
  public static ActivityEnrollmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from activity_enrollment; binding a view
    // from another layout yields a mismatched or failing result.
    return (ActivityEnrollmentBinding)bind(component, view, R.layout.activity_enrollment);
  }
}
