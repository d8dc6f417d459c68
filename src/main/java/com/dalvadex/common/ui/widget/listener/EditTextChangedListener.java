package com.dalvadex.common.ui.widget.listener;

/**
 * Callback without arguments, signalling that an edit field's text changed.
 */
public interface EditTextChangedListener {
    public void onEditTextChanged();
}
