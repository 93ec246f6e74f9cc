package com.telledex.dpc;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telledex.dpc.databinding.EnrollmentFragmentBindingImpl;
import com.telledex.dpc.databinding.EnrollmentFragmentZeroTouchBindingImpl;

import java.util.Collections;
import java.util.List;

/**
 * Maps the app's data-bound layouts to their binding classes by layout id and root tag (what the
 * data binding compiler would generate).
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Root view tags of the two data-bound layouts. getLayoutId maps them back to their layout
     * ids.
     */
    private static final String TAG_ENROLLMENT = "layout/enrollment_fragment_0";
    private static final String TAG_ENROLLMENT_ZERO_TOUCH = "layout/enrollment_fragment_zero_touch_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // Layout id and tag must both match. A known layout whose root carries another tag throws
        // instead of binding the wrong class. An unknown layout id gives null, so the merged
        // mapper can ask the other mappers.
        if (layoutId == R.layout.enrollment_fragment || layoutId == R.layout.enrollment_fragment_zero_touch) {
            if (TAG_ENROLLMENT.equals(tag) && layoutId == R.layout.enrollment_fragment) {
                return new EnrollmentFragmentBindingImpl(component, view);
            }
            if (TAG_ENROLLMENT_ZERO_TOUCH.equals(tag) && layoutId == R.layout.enrollment_fragment_zero_touch) {
                return new EnrollmentFragmentZeroTouchBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no layout with a <merge> root is bound
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (TAG_ENROLLMENT.equals(tag)) {
            return R.layout.enrollment_fragment;
        }
        if (TAG_ENROLLMENT_ZERO_TOUCH.equals(tag)) {
            return R.layout.enrollment_fragment_zero_touch;
        }
        // 0 means no layout of this app carries this tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Any other id gives null.
        return id == BR.viewmodel ? "viewmodel" : id == BR._all ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The merged mapper queries this base adapters mapper as well.
        return Collections.singletonList(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    }
}
