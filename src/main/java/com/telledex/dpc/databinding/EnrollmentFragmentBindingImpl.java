/*
 * Keeps the enrollment_fragment views in step with an EnrollmentActivityVM in both directions.
 * Changes to four observable fields and to the viewmodel itself set bits in mDirtyFlags, and each
 * change requests a rebind. executeBindings then takes the mask and clears it under the lock,
 * re-registers the observables it reads, and updates only the views whose bits are set. Typing in
 * the token or server address field is written back through inverse listeners into the matching
 * ObservableField. A click on the start button runs through mCallback1 to
 * _internalCallbackOnClick, which calls startTokenEnrollment. Bits: 0x1 server text, 0x2 token
 * text, 0x4 server error, 0x8 token-valid flag, 0x10 viewmodel, 0x20 listener setup.
 */
package com.telledex.dpc.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telledex.dpc.R;

public class EnrollmentFragmentBindingImpl extends EnrollmentFragmentBinding implements com.telledex.dpc.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The views listed here have no binding expression, so they are found by id and take slots
        // 5 to 7. mapBindings finds slots 0 to 4 by the tags on the bound views.
        sViewsWithIds.put(R.id.telledexLogo, 5);
        sViewsWithIds.put(R.id.buttonReadQRCode, 6);
        sViewsWithIds.put(R.id.guideline, 7);
    }
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public EnrollmentFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the size of the bindings array: five tagged views plus the three ids in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private EnrollmentFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of observable slots, matching localFieldIds 0 to 3 in onFieldChange and
        // updateRegistration.
        super(bindingComponent, root, 4
            , (android.widget.ImageView) bindings[5]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[4]
            , (android.widget.EditText) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (android.widget.FrameLayout) bindings[0]
            );
        // The views are already located, so the tags that let mapBindings find them are cleared.
        this.buttonStartEnrollment.setTag(null);
        this.editTextOneTimeToken.setTag(null);
        this.editTextServerAddress.setTag(null);
        this.editTextServerAddressInputLayout.setTag(null);
        this.layoutEnrollment.setTag(null);
        // Links the root view to this binding so the binding can later be looked up from the view.
        setRootTag(root);
        // listeners
        mCallback1 = new com.telledex.dpc.generated.callback.OnClickListener(this, 1);
        // Must follow the assignment of mCallback1, because the first executeBindings installs it
        // as the button's click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the mask with 0x20 rather than adding to it. Every mask tested in
                // executeBindings contains 0x20, so this one bit both reinstalls the listeners and
                // forces all four values to be read again.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind was requested and executeBindings has not yet cleared the
            // mask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the id of the "viewmodel" variable
        if (1 == variableId) {
            setViewmodel((com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewmodel(@Nullable com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // 0x10 is part of all four value masks, so a new viewmodel makes every value be read
            // again and every observable be re-registered. It is not part of 0x20, so the
            // listeners are not reinstalled.
            mDirtyFlags |= 0x10L;
        }
        // Tells observers of this binding that the viewmodel property, id 1, has changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 server address, 1 token code, 2
        // server error text, 3 token-valid flag. Returning true makes the base class schedule a
        // rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelServerFieldObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewmodelCodeFieldObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewmodelServerFieldErrorTextObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewmodelValuesTokenEnrollmentValidObservable((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelServerFieldObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldObservable, int fieldId) {
        // fieldId 0 is the whole-object id that an ObservableField reports when its value changes,
        // so any new server text sets 0x1.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelCodeFieldObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelCodeFieldObservable, int fieldId) {
        // Same pattern as the server field; the token code sets 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelServerFieldErrorTextObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldErrorTextObservable, int fieldId) {
        // Server error text sets 0x4.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelValuesTokenEnrollmentValidObservable(androidx.databinding.ObservableField<java.lang.Boolean> ViewmodelValuesTokenEnrollmentValidObservable, int fieldId) {
        // The token-valid flag sets 0x8; it reaches only the start button's enabled state.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reading and clearing the mask in one locked step means a change that arrives during the
        // rebind sets new bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String ViewmodelServerFieldObservableGet = null;
        java.lang.String ViewmodelCodeFieldObservableGet = null;
        java.lang.String ViewmodelServerFieldErrorTextObservableGet = null;
        java.lang.Boolean ViewmodelValuesTokenEnrollmentValidObservableGet = null;
        androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldObservable = null;
        boolean viewmodelValuesTokenEnrollmentValidObservableBoolean = false;
        androidx.databinding.ObservableField<java.lang.String> ViewmodelCodeFieldObservable = null;
        androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldErrorTextObservable = null;
        androidx.databinding.ObservableField<java.lang.Boolean> ViewmodelValuesTokenEnrollmentValidObservable = null;
        // The viewmodel is read once so all four values come from the same object even if
        // setViewmodel runs meanwhile.
        com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;

        // 0x3f covers every bit; with no bit set, no value is read.
        if ((dirtyFlags & 0x3fL) != 0) {


            // Example: a change to the server field alone gives dirtyFlags 0x1. Since 0x1 & 0x31
            // is nonzero, this block and the server-address setText run; 0x1 & 0x32, 0x34 and 0x38
            // are all zero, so nothing else is touched.
            if ((dirtyFlags & 0x31L) != 0) {

                    if (viewmodel != null) {
                        // read Viewmodel.serverFieldObservable
                        ViewmodelServerFieldObservable = viewmodel.serverFieldObservable;
                    }
                    // Runs even with a null observable. That drops the listener from whatever slot
                    // 0 watched before, such as a field of an earlier viewmodel.
                    updateRegistration(0, ViewmodelServerFieldObservable);


                    if (ViewmodelServerFieldObservable != null) {
                        // read Viewmodel.serverFieldObservable.get()
                        ViewmodelServerFieldObservableGet = ViewmodelServerFieldObservable.get();
                    }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                    if (viewmodel != null) {
                        // read Viewmodel.codeFieldObservable
                        ViewmodelCodeFieldObservable = viewmodel.codeFieldObservable;
                    }
                    updateRegistration(1, ViewmodelCodeFieldObservable);


                    if (ViewmodelCodeFieldObservable != null) {
                        // read Viewmodel.codeFieldObservable.get()
                        ViewmodelCodeFieldObservableGet = ViewmodelCodeFieldObservable.get();
                    }
            }
            if ((dirtyFlags & 0x34L) != 0) {

                    if (viewmodel != null) {
                        // read Viewmodel.serverFieldErrorTextObservable
                        ViewmodelServerFieldErrorTextObservable = viewmodel.serverFieldErrorTextObservable;
                    }
                    updateRegistration(2, ViewmodelServerFieldErrorTextObservable);


                    if (ViewmodelServerFieldErrorTextObservable != null) {
                        // read Viewmodel.serverFieldErrorTextObservable.get()
                        ViewmodelServerFieldErrorTextObservableGet = ViewmodelServerFieldErrorTextObservable.get();
                    }
            }
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewmodel != null) {
                        // read Viewmodel.valuesTokenEnrollmentValidObservable
                        ViewmodelValuesTokenEnrollmentValidObservable = viewmodel.valuesTokenEnrollmentValidObservable;
                    }
                    updateRegistration(3, ViewmodelValuesTokenEnrollmentValidObservable);


                    if (ViewmodelValuesTokenEnrollmentValidObservable != null) {
                        // read Viewmodel.valuesTokenEnrollmentValidObservable.get()
                        ViewmodelValuesTokenEnrollmentValidObservableGet = ViewmodelValuesTokenEnrollmentValidObservable.get();
                    }


                    // read safeUnbox(Viewmodel.valuesTokenEnrollmentValidObservable.get())
                    viewmodelValuesTokenEnrollmentValidObservableBoolean = androidx.databinding.ViewDataBinding.safeUnbox(ViewmodelValuesTokenEnrollmentValidObservableGet);
            }
        }
        // A null viewmodel, observable or value unboxes to false, so the start button stays
        // disabled until the viewmodel reports true.
        if ((dirtyFlags & 0x38L) != 0) {

            this.buttonStartEnrollment.setEnabled(viewmodelValuesTokenEnrollmentValidObservableBoolean);
        }
        if ((dirtyFlags & 0x20L) != 0) {

            // Runs only on the first pass or after invalidateAll, since setViewmodel sets 0x10 but
            // not 0x20; listeners installed once stay across viewmodel changes.
            this.buttonStartEnrollment.setOnClickListener(mCallback1);
            // The inverse listener goes in the last argument, so every text change in the token
            // field calls editTextOneTimeTokenandroidTextAttrChanged.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextOneTimeToken, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextOneTimeTokenandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextServerAddress, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextServerAddressandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x32L) != 0) {

            // setText leaves the view alone when its content already matches, so text typed by the
            // user and sent back through the observable does not reset the field.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextOneTimeToken, ViewmodelCodeFieldObservableGet);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextServerAddress, ViewmodelServerFieldObservableGet);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            // The error text is shown on the TextInputLayout wrapper rather than on the edit text;
            // it is null when no viewmodel or observable is set.
            com.telledex.dpc.common.TextInputEditTextBindingUtil.setErrorMsg(this.editTextServerAddressInputLayout, ViewmodelServerFieldErrorTextObservableGet);
        }
    }
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener editTextOneTimeTokenandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // The field's text is read first and stored only when both the viewmodel and
        // codeFieldObservable are non-null. Before setViewmodel, typed text stays only in the
        // view.
        @Override
        public void onChange() {
            // Inverse of viewmodel.codeFieldObservable.get()
            //         is viewmodel.codeFieldObservable.set((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextOneTimeToken);
            // localize variables for thread safety
            // viewmodel.codeFieldObservable
            androidx.databinding.ObservableField<java.lang.String> ViewmodelCodeFieldObservable = null;
            // viewmodel
            com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;
            // viewmodel != null
            boolean viewmodelCodeFieldObservableJavaLangObjectNull = false;



            viewmodelCodeFieldObservableJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelCodeFieldObservableJavaLangObjectNull) {


                ViewmodelCodeFieldObservable = viewmodel.codeFieldObservable;

                if (ViewmodelCodeFieldObservable != null) {
                    // Setting the observable reaches onFieldChange with slot 1, which sets 0x2 and
                    // leads to a rebind; the unchanged-text check in setText ends that round trip.
                    ViewmodelCodeFieldObservable.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private androidx.databinding.InverseBindingListener editTextServerAddressandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same flow for the server address field: its text goes into serverFieldObservable, which
        // sets 0x1 and triggers a rebind.
        @Override
        public void onChange() {
            // Inverse of viewmodel.serverFieldObservable.get()
            //         is viewmodel.serverFieldObservable.set((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextServerAddress);
            // localize variables for thread safety
            // viewmodel != null
            boolean viewmodelServerFieldObservableJavaLangObjectNull = false;
            // viewmodel.serverFieldObservable
            androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldObservable = null;
            // viewmodel
            com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;



            viewmodelServerFieldObservableJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelServerFieldObservableJavaLangObjectNull) {


                ViewmodelServerFieldObservable = viewmodel.serverFieldObservable;

                if (ViewmodelServerFieldObservable != null) {
                    ViewmodelServerFieldObservable.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    // callback impl for 1
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewmodel
        com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // mCallback1 was built with source id 1 and is the only click callback, so sourceId is not
        // examined. A click before setViewmodel does nothing.
        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {



            viewmodel.startTokenEnrollment();
        }
    }

}
