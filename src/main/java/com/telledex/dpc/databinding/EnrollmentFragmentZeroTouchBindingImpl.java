/*
 * Binds a zero-touch enrollment form to an EnrollmentActivityVM held in mViewmodel; the form has
 * server address, user name and password fields, error text for two of them, and a start button.
 * Changes reach the binding in two ways: each of the view model's six ObservableFields sets one
 * dirty bit through onFieldChange, and setViewmodel sets its own bit. requestRebind then schedules
 * executeBindings, which takes and clears the bits and refreshes only the views whose masks match.
 * Text the user types flows back through three inverse listeners into the same ObservableFields,
 * and a button click reaches startZeroTouchEnrollment through _internalCallbackOnClick. After
 * construction, every access to mDirtyFlags happens under the instance lock.
 */
package com.telledex.dpc.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telledex.dpc.R;

public class EnrollmentFragmentZeroTouchBindingImpl extends EnrollmentFragmentZeroTouchBinding implements com.telledex.dpc.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts, so mapBindings receives null here.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These three views carry ids but no binding tags, so they are mapped by id into slots 7,
        // 8 and 9, the tail of the ten-slot bindings array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.telledexLogo, 7);
        sViewsWithIds.put(R.id.editText_UserPassword_layout, 8);
        sViewsWithIds.put(R.id.guideline, 9);
    }
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener editTextServerAddressandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.serverFieldObservable.get()
            //         is viewmodel.serverFieldObservable.set((String) callbackArg_0)
            String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextServerAddress);
            // localize variables for thread safety
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;
            // viewmodel.serverFieldObservable
            androidx.databinding.ObservableField<java.lang.String> viewmodelServerFieldObservable = null;
            // viewmodel.serverFieldObservable != null
            boolean viewmodelServerFieldObservableJavaLangObjectNull = false;

            // mViewmodel is copied into a local once, so a concurrent setViewmodel cannot swap it
            // between the null check and the write. If the view model or its field is null, the
            // typed text is dropped.
            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {

                viewmodelServerFieldObservable = viewmodel.serverFieldObservable;

                viewmodelServerFieldObservableJavaLangObjectNull = (viewmodelServerFieldObservable) != (null);
                if (viewmodelServerFieldObservableJavaLangObjectNull) {

                    // Setting the observable triggers onFieldChange with local id 0, which sets
                    // flag 0x1. The next executeBindings then calls setText with the same string,
                    // and that adapter skips text that already matches, so the write does not echo
                    // back.
                    viewmodelServerFieldObservable.set(((String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern as the server listener, but it writes the user name field's text into
     * usernameFieldObservable, so typing there marks flag 0x2 on the way back.
     */
    private androidx.databinding.InverseBindingListener editTextUserNameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.usernameFieldObservable.get()
            //         is viewmodel.usernameFieldObservable.set((String) callbackArg_0)
            String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextUserName);
            // localize variables for thread safety
            // viewmodel
            com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;
            // viewmodel.usernameFieldObservable != null
            boolean viewmodelUsernameFieldObservableJavaLangObjectNull = false;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel.usernameFieldObservable
            androidx.databinding.ObservableField<java.lang.String> viewmodelUsernameFieldObservable = null;

            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {

                viewmodelUsernameFieldObservable = viewmodel.usernameFieldObservable;

                viewmodelUsernameFieldObservableJavaLangObjectNull = (viewmodelUsernameFieldObservable) != (null);
                if (viewmodelUsernameFieldObservableJavaLangObjectNull) {

                    viewmodelUsernameFieldObservable.set(((String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the password field, writing into passwordFieldObservable, which comes back
     * as flag 0x4. Text typed while no view model is set is lost and is not replayed when one
     * arrives.
     */
    private androidx.databinding.InverseBindingListener editTextUserPasswordandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.passwordFieldObservable.get()
            //         is viewmodel.passwordFieldObservable.set((String) callbackArg_0)
            String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextUserPassword);
            // localize variables for thread safety
            // viewmodel.passwordFieldObservable != null
            boolean viewmodelPasswordFieldObservableJavaLangObjectNull = false;
            // viewmodel.passwordFieldObservable
            androidx.databinding.ObservableField<java.lang.String> viewmodelPasswordFieldObservable = null;
            // viewmodel
            com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;

            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {

                viewmodelPasswordFieldObservable = viewmodel.passwordFieldObservable;

                viewmodelPasswordFieldObservableJavaLangObjectNull = (viewmodelPasswordFieldObservable) != (null);
                if (viewmodelPasswordFieldObservableJavaLangObjectNull) {

                    viewmodelPasswordFieldObservable.set(((String) (callbackArg_0)));
                }
            }
        }
    };
    // Dirty flag
    private  long mDirtyFlags = -1L;

    /**
     * mapBindings fills a ten-element array. Slots 0 to 6 come from tagged views in the layout and
     * slots 7 to 9 come from sViewsWithIds.
     */
    public EnrollmentFragmentZeroTouchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private EnrollmentFragmentZeroTouchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 6 matches the six local observable ids, 0 to 5, that onFieldChange dispatches. Each
        // view is cast by its array index, so the index order must agree with the layout's
        // tagging.
        super(bindingComponent, root, 6
            , (android.widget.ImageView) bindings[7]
            , (android.widget.Button) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (android.widget.FrameLayout) bindings[0]
            );
        // Clears the tags that mapping relied on; setRootTag then links the root view back to this
        // binding.
        this.buttonStartEnrollment.setTag(null);
        this.editTextServerAddress.setTag(null);
        this.editTextServerAddressInputLayout.setTag(null);
        this.editTextUserName.setTag(null);
        this.editTextUserNameInputLayout.setTag(null);
        this.editTextUserPassword.setTag(null);
        this.layoutEnrollment.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new com.telledex.dpc.generated.callback.OnClickListener(this, 1);
        // Schedules the first pass with flag 7, which is also the only pass that attaches the text
        // watchers and the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns instead of OR-ing because 0x80 lies inside every mask that
                // executeBindings tests (0xc1, 0xc2, 0xc4, 0xc8, 0xd0, 0xe0 and 0x80 itself). That
                // one bit therefore refreshes every view and reattaches the listeners, which makes
                // any earlier bits redundant.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the only one this binding accepts. Any other id returns false so the
        // caller knows nothing was stored, and a value of the wrong type makes the cast throw
        // ClassCastException.
        if (1 == variableId) {
            setViewmodel((com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM Viewmodel) {
        // This write happens outside the lock. executeBindings and the listeners each copy
        // mViewmodel into a local, so a single pass works against one view model.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // Flag 0x40 is part of all six observable masks but is not 0x80. A new view model
            // therefore re-reads and re-registers every observable without reattaching the
            // watchers or the click listener.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the same index that executeBindings passes to updateRegistration, so
        // case 3, for example, can only come from serverFieldErrorTextObservable. Any unknown id
        // returns false and causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelServerFieldObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewmodelUsernameFieldObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewmodelPasswordFieldObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewmodelServerFieldErrorTextObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewmodelValuesZeroTouchEnrollmentValidObservable((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onChangeViewmodelUsernameFieldErrorTextObservable((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelServerFieldObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldObservable, int fieldId) {
        // Only fieldId 0 marks the binding dirty, and returning true asks the base class to
        // rebind. Other field ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelUsernameFieldObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelUsernameFieldObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPasswordFieldObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelPasswordFieldObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelServerFieldErrorTextObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelServerFieldErrorTextObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelValuesZeroTouchEnrollmentValidObservable(androidx.databinding.ObservableField<java.lang.Boolean> ViewmodelValuesZeroTouchEnrollmentValidObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Flag 4 alone drives the button's enabled state; no text view depends on it.
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelUsernameFieldErrorTextObservable(androidx.databinding.ObservableField<java.lang.String> ViewmodelUsernameFieldErrorTextObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared in one locked step. A change arriving during the
            // pass sets fresh bits and schedules another pass, so it is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field currentViewmodel.valuesZeroTouchEnrollmentValidObservable.get()
        java.lang.Boolean currentViewmodelValuesZeroTouchEnrollmentValidObservableGet = null;
        // field currentViewmodel.serverFieldObservable
        androidx.databinding.ObservableField<java.lang.String> currentViewmodelServerFieldObservable = null;
        // field currentViewmodel.serverFieldObservable.get()
        java.lang.String currentViewmodelServerFieldObservableGet = null;
        // field currentViewmodel.usernameFieldErrorTextObservable.get()
        java.lang.String currentViewmodelUsernameFieldErrorTextObservableGet = null;
        // field currentViewmodel.usernameFieldErrorTextObservable
        androidx.databinding.ObservableField<java.lang.String> currentViewmodelUsernameFieldErrorTextObservable = null;
        // field currentViewmodel.usernameFieldObservable
        androidx.databinding.ObservableField<java.lang.String> currentViewmodelUsernameFieldObservable = null;
        // field currentViewmodel.usernameFieldObservable.get()
        java.lang.String currentViewmodelUsernameFieldObservableGet = null;
        // field currentViewmodel
        com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM currentViewmodel = mViewmodel;
        // field currentViewmodel.passwordFieldObservable.get()
        java.lang.String currentViewmodelPasswordFieldObservableGet = null;
        // field currentViewmodel.serverFieldErrorTextObservable
        androidx.databinding.ObservableField<java.lang.String> currentViewmodelServerFieldErrorTextObservable = null;
        // field currentViewmodel.passwordFieldObservable
        androidx.databinding.ObservableField<java.lang.String> currentViewmodelPasswordFieldObservable = null;
        // field currentViewmodel.serverFieldErrorTextObservable.get()
        java.lang.String currentViewmodelServerFieldErrorTextObservableGet = null;
        // field currentViewmodel.valuesZeroTouchEnrollmentValidObservable
        androidx.databinding.ObservableField<java.lang.Boolean> currentViewmodelValuesZeroTouchEnrollmentValidObservable = null;

        // 0xff covers all eight flags, so the reads below are skipped when nothing is dirty.
        if ((dirtyFlags & 0xffL) != 0) {

            // Example: after the user types a server address, the observable write yields
            // dirtyFlags 0x1. Then 0x1 & 0xc1 is 0x1, so this block runs, while 0xc2, 0xc4, 0xc8,
            // 0xd0 and 0xe0 each give 0. In that pass only the server field's text is set.
            if ((dirtyFlags & 0xc1L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.serverFieldObservable
                    currentViewmodelServerFieldObservable = currentViewmodel.serverFieldObservable;
                }
                // Moves the listener for local id 0 onto the current observable and drops the one
                // on the previous view model's field. A null argument only removes the listener.
                updateRegistration(0, currentViewmodelServerFieldObservable);

                if (currentViewmodelServerFieldObservable != null) {
                    // read currentViewmodel.serverFieldObservable.get()
                    currentViewmodelServerFieldObservableGet = currentViewmodelServerFieldObservable.get();
                }
            }
            if ((dirtyFlags & 0xc2L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.usernameFieldObservable
                    currentViewmodelUsernameFieldObservable = currentViewmodel.usernameFieldObservable;
                }
                updateRegistration(1, currentViewmodelUsernameFieldObservable);

                if (currentViewmodelUsernameFieldObservable != null) {
                    // read currentViewmodel.usernameFieldObservable.get()
                    currentViewmodelUsernameFieldObservableGet = currentViewmodelUsernameFieldObservable.get();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.passwordFieldObservable
                    currentViewmodelPasswordFieldObservable = currentViewmodel.passwordFieldObservable;
                }
                updateRegistration(2, currentViewmodelPasswordFieldObservable);

                if (currentViewmodelPasswordFieldObservable != null) {
                    // read currentViewmodel.passwordFieldObservable.get()
                    currentViewmodelPasswordFieldObservableGet = currentViewmodelPasswordFieldObservable.get();
                }
            }
            if ((dirtyFlags & 0xc8L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.serverFieldErrorTextObservable
                    currentViewmodelServerFieldErrorTextObservable = currentViewmodel.serverFieldErrorTextObservable;
                }
                updateRegistration(3, currentViewmodelServerFieldErrorTextObservable);

                if (currentViewmodelServerFieldErrorTextObservable != null) {
                    // read currentViewmodel.serverFieldErrorTextObservable.get()
                    currentViewmodelServerFieldErrorTextObservableGet = currentViewmodelServerFieldErrorTextObservable.get();
                }
            }
            if ((dirtyFlags & 0xd0L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.valuesZeroTouchEnrollmentValidObservable
                    currentViewmodelValuesZeroTouchEnrollmentValidObservable = currentViewmodel.valuesZeroTouchEnrollmentValidObservable;
                }
                // The value stays null when the view model or its field is null, and the enabled
                // step below has to handle that.
                updateRegistration(4, currentViewmodelValuesZeroTouchEnrollmentValidObservable);

                if (currentViewmodelValuesZeroTouchEnrollmentValidObservable != null) {
                    // read currentViewmodel.valuesZeroTouchEnrollmentValidObservable.get()
                    currentViewmodelValuesZeroTouchEnrollmentValidObservableGet = currentViewmodelValuesZeroTouchEnrollmentValidObservable.get();
                }
            }
            if ((dirtyFlags & 0xe0L) != 0) {

                if (currentViewmodel != null) {
                    // read currentViewmodel.usernameFieldErrorTextObservable
                    currentViewmodelUsernameFieldErrorTextObservable = currentViewmodel.usernameFieldErrorTextObservable;
                }
                updateRegistration(5, currentViewmodelUsernameFieldErrorTextObservable);

                if (currentViewmodelUsernameFieldErrorTextObservable != null) {
                    // read currentViewmodel.usernameFieldErrorTextObservable.get()
                    currentViewmodelUsernameFieldErrorTextObservableGet = currentViewmodelUsernameFieldErrorTextObservable.get();
                }
            }
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            // safeUnbox turns a null Boolean into false, so the button stays disabled until the
            // view model reports a true value.
            this.buttonStartEnrollment.setEnabled(androidx.databinding.ViewDataBinding.safeUnbox(currentViewmodelValuesZeroTouchEnrollmentValidObservableGet));
        }
        // Flag 7 is set only by invalidateAll, so the listeners are attached on the first pass and
        // again after each invalidateAll, and never by setViewmodel alone.
        if ((dirtyFlags & 0x80L) != 0) {

            this.buttonStartEnrollment.setOnClickListener(mCallback2);
            // The watcher's only active hook is the inverse listener; the three null callbacks add
            // nothing else. Each edit then pushes the field's text into the view model.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextServerAddress, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextServerAddressandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextUserName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextUserNameandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextUserPassword, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextUserPasswordandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            // setText compares the new value with the current text and skips identical text, which
            // keeps the cursor in place while the user types.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextServerAddress, currentViewmodelServerFieldObservableGet);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            // The server error text is passed as read, including null when there is no view model
            // or no observable. What a null means is left to TextInputEditTextBindingUtil.
            com.telledex.dpc.common.TextInputEditTextBindingUtil.setErrorMsg(this.editTextServerAddressInputLayout, currentViewmodelServerFieldErrorTextObservableGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextUserName, currentViewmodelUsernameFieldObservableGet);
        }
        if ((dirtyFlags & 0xe0L) != 0) {

            com.telledex.dpc.common.TextInputEditTextBindingUtil.setErrorMsg(this.editTextUserNameInputLayout, currentViewmodelUsernameFieldErrorTextObservableGet);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            // Re-setting the password on a view model swap replaces whatever the field showed with
            // the new model's value, or with null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextUserPassword, currentViewmodelPasswordFieldObservableGet);
        }
    }
    /**
     * sourceId is not checked because mCallback2, created with id 1, is the only click callback. A
     * click does nothing while no view model is set.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;
        // viewmodel
        com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM viewmodel = mViewmodel;

        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {

            viewmodel.startZeroTouchEnrollment();
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewmodel.serverFieldObservable
        flag 1 (0x2L): viewmodel.usernameFieldObservable
        flag 2 (0x4L): viewmodel.passwordFieldObservable
        flag 3 (0x8L): viewmodel.serverFieldErrorTextObservable
        flag 4 (0x10L): viewmodel.valuesZeroTouchEnrollmentValidObservable
        flag 5 (0x20L): viewmodel.usernameFieldErrorTextObservable
        flag 6 (0x40L): viewmodel
        flag 7 (0x80L): null
    flag mapping end*/
}
