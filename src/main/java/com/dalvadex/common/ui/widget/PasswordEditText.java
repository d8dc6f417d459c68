/*
 * A password field with a show/hide button and a clear icon. The button flips the field between
 * plain and masked text, keeps that state in its tag as the string show or close, and moves the
 * cursor to the end. A text watcher notifies the listener on every change and cuts input longer
 * than maxLength. It shows the right drawable only while the field is non-empty, and tapping that
 * drawable empties the field. getText returns the text trimmed.
 */
package com.dalvadex.common.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;
import com.dalvadex.common.util.DrawableTouchHelper;
import com.dalvadex.pay.ui.WebDialog;

public class PasswordEditText extends LinearLayout {
    /**
     * Longest text kept. Edits past it are cut back in onTextChanged.
     */
    int maxLength = 20;
    ImageButton toggleButton;
    EditText passwordField;
    private Context mContext;
    private View view;
    private View editLayout;
    private EditTextChangedListener listener;

    public PasswordEditText(Context context) {
        super(context);
        initView(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        this.view = LayoutInflater.from(context).inflate(WebDialog.getLayout("dalvadex_view_et_password", context), null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.view, params);
        this.passwordField = (EditText) this.view.findViewById(WebDialog.getId("dalvadex_view_pwd_edittext", this.mContext));
        this.editLayout = this.view.findViewById(WebDialog.getId("dalvadex_view_edittext_layout", this.mContext));
        this.toggleButton = (ImageButton) this.view.findViewById(WebDialog.getId("dalvadex_view_edittext_btn", this.mContext));
        this.toggleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The tag's string decides the next state. Any tag other than close is treated as
                // the shown state and switched to masked.
                if (toggleButton.getTag().toString().equals("close")) {
                    toggleButton.setTag("show");
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    toggleButton.setImageResource(WebDialog.getDrawable("dalvadex_pwd_show_bg", mContext));
                } else {
                    toggleButton.setTag("close");
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    toggleButton.setImageResource(WebDialog.getDrawable("dalvadex_pwd_close_bg", mContext));
                }
                // Puts the cursor after the last character once the transformation has changed.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        final DrawableTouchHelper drawableUtil = new DrawableTouchHelper(passwordField);
        this.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                if (listener != null) {
                    listener.onEditTextChanged();
                }
                // Example: with maxLength 20, pasting 6 characters into 19 gives 25, and the text
                // is set to the first 20. That setText runs the watcher again, so the listener is
                // called a second time. The 20-character text then passes this check, so it stops
                // there.
                if (content.length() > maxLength) {
                    passwordField.setText(content.subSequence(0, maxLength));
                    passwordField.setSelection(maxLength);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs for text that was cut or cleared, so the icon follows the final
                // length.
                drawableUtil.setRightDrawableVisible(s.length() > 0);
            }
        });
        // Hidden at the start, since the field begins empty.
        drawableUtil.setRightDrawableVisible(false);
        drawableUtil.setOnDrawableClickListener(new DrawableTouchHelper.OnDrawableClickListener() {

            @Override
            public void onRight(View view, Drawable right) {
                // Clearing runs the watcher, which notifies the listener and hides the icon again.
                passwordField.setText("");
                passwordField.setSelection(0);

            }

            @Override
            public void onLeft(View view, Drawable left) {

            }
        });
    }


    public void setHint(String hint) {
        if (this.passwordField != null) {
            this.passwordField.setHint(hint);
        }
    }

    public String getText() {
        // Trimmed, so spaces typed at either end are dropped. Returns the empty string when the
        // field is absent.
        return this.passwordField != null ? this.passwordField.getText().toString().trim() : "";
    }

    public void setText(String text) {
        if (this.passwordField != null) {
            this.passwordField.setText(text);
        }
    }

    public void setEditTextChangedListener(EditTextChangedListener editTextChangedListener) {
        this.listener = editTextChangedListener;
    }
}
