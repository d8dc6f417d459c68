/*
 * Wraps an account input in a compound layout with three parts: an EditText that accepts only a
 * fixed character set up to maxLength characters, a right-side clear icon shown only while text is
 * present, and a toggle button that switches between masked and plain text. Every text change is
 * forwarded to the registered EditTextChangedListener, and getText hands back the trimmed content.
 */
package com.dalvadex.common.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dh.logsdk.log.Log;
import com.dalvadex.common.ui.widget.listener.EditTextChangedListener;
import com.dalvadex.common.util.DrawableTouchHelper;
import com.dalvadex.common.util.ResourceLookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountEditText extends LinearLayout {

    private Context mContext;
    private View view;

    private int w;
    private int maxLength = 30; // 最大 字符长度
    private String hint;
    private EditText editText;
    private ImageButton toggleButton;
    private View layoutView;
    private boolean visible;

    /**
     * Rejects an insertion as a whole if any character falls outside letters, digits, ~!@#$%^&*._
     * and the CJK range U+4E00 to U+9FA5. Returning an empty string drops the insertion and null
     * keeps it. Pasting "ab c" therefore inserts nothing, because of the space.
     */
    private InputFilter filter = new InputFilter() {
        private Pattern pattern = Pattern.compile("[^a-zA-Z0-9~!@#$%^&*.\\u4E00-\\u9FA5_]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Matcher matcher = pattern.matcher(source);
            if (matcher.find()) {
                return "";
            }
            return null;
        }
    };
    private EditTextChangedListener changeListener;


    public AccountEditText(Context context) {
        super(context);
        init(context);
    }

    public AccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Skips init, so no layout is inflated and editText stays null: setHint does nothing, setText
     * only logs and getText returns an empty string.
     */
    public AccountEditText(Context context, int maxLength) {
        super(context);
        this.maxLength = maxLength;
    }

    private void init(Context context) {
        mContext = context;

        // Inflated without a root, so the layout parameters are supplied on addView.
        view = LayoutInflater.from(context).inflate(ResourceLookup.getLayout("dalvadex_view_et_account", context), null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);

        editText = (EditText) view.findViewById(ResourceLookup.getId("dalvadex_view_edittext", mContext));
        // Plain text class: masking comes only from the transformation method the toggle sets.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        layoutView = view.findViewById(ResourceLookup.getId("dalvadex_view_edittext_layout", mContext));
        toggleButton = (ImageButton) view.findViewById(ResourceLookup.getId("dalvadex_view_edittext_btn", mContext));

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button must already carry a tag; a null tag throws here. Tag close switches
                // to plain text and stores show; any other tag masks the text and stores close.
                if (toggleButton.getTag().toString().equals("close")) {
                    toggleButton.setTag("show");
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    toggleButton.setImageResource(ResourceLookup.getDrawable("dalvadex_pwd_close_bg", mContext));
                } else {
                    toggleButton.setTag("close");
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    toggleButton.setImageResource(ResourceLookup.getDrawable("dalvadex_pwd_show_bg", mContext));
                }
                // Puts the cursor back at the end after the transformation change.
                editText.setSelection(editText.getText().length());
            }
        });

        // maxLength is read only here, so every constructor that calls init uses the default of
        // 30. The character filter runs before the length filter.
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(maxLength)});

        final DrawableTouchHelper drawableUtil = new DrawableTouchHelper(editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (changeListener != null) {
                    changeListener.onEditTextChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Shows the clear icon only while the field holds text.
                drawableUtil.setRightDrawableVisible(s.length() > 0);
            }
        });

        // Hidden at start because the field begins empty.
        drawableUtil.setRightDrawableVisible(false);
        drawableUtil.setOnDrawableClickListener(new DrawableTouchHelper.OnDrawableClickListener() {

            @Override
            public void onRight(View view, Drawable right) {

                // Clearing fires the watcher, which hides the icon and notifies changeListener.
                editText.setText("");
                editText.setSelection(0);
            }

            @Override
            public void onLeft(View view, Drawable left) {

            }
        });
    }

    public void setHint(String hint) {
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    /**
     * Trimmed, and an empty string when editText is null.
     */
    public String getText() {
        return editText != null ? editText.getText().toString().trim() : "";
    }

    public void setText(String text) {
        if (editText != null) {
            editText.setText(text);
        } else {
            Log.d("dalvadex_view_edittext is null");
        }
    }

    public void setEditTextChangedListener(EditTextChangedListener editTextChangedListener) {
        this.changeListener = editTextChangedListener;
    }


}
