/*
 * A composite phone-number input that inflates a layout with an edit field and a left code label,
 * groups typed digits as "XXX XXXX XXXX", and tells an optional MessageListener whether 11 digits
 * have been entered. The text watcher and the clear-on-tap right drawable both act on the same
 * edit field. The shared formatting flag keeps the watcher from reprocessing its own setText
 * calls. Accessors return either the displayed text or the digits with spaces removed.
 */
package com.dalvadex.common.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvadex.common.util.DrawableTouchHelper;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

public class PhoneEditText extends LinearLayout {

    private View view;
    private EditText phoneEditText;
    private TextView leftCodeView;
    private MessageListener messageListener;
    private Drawable iconDrawable;
    /**
     * True only while the watcher rewrites the text itself; it is reset before the listener is
     * notified, since leaving it set would make every later change return early.
     */
    private boolean formatting;

    public PhoneEditText(Context context) {
        super(context);
        initView(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Called by every constructor; both child views must exist in the inflated layout, or the
     * listener setup below dereferences null.
     */
    private void initView(final Context context) {
        view = LayoutInflater.from(context).inflate(WebDialog.getLayout("dalvadex_phone_et_view", context), null);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(view, params);
        phoneEditText = (EditText) view.findViewById(WebDialog.getId("dalvadex_et_phone", context));
        leftCodeView = (TextView) view.findViewById(WebDialog.getId("dalvadex_et_phone_num", context));

        phoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (formatting) return;
                // Reformat as "XXX XXXX XXXX" (at most 13 characters) when a single character is typed
                String phoneStr = s.toString().replaceAll(" ", "");
                StringBuffer str = new StringBuffer();
                // Reformats only when one character is typed past position 0. The setText calls
                // below re-enter this callback, which returns at once while formatting is set, so
                // the listener hears each keystroke once.
                formatting = true;
                // For example, the digits 13812345678 become "138 1234 5678": a space follows
                // index 2 and index 6, giving 13 characters. A paste (count above 1) or an edit at
                // position 0 is left unformatted.
                if (start != 0 && count == 1) {
                    for (int index = 0; index < phoneStr.length(); index++) {
                        if (index == 2 || index == 6) {
                            str.append(phoneStr.charAt(index));
                            str.append(" ");
                        } else {
                            str.append(phoneStr.charAt(index));
                        }
                    }
                    phoneEditText.setText(str);
                    phoneEditText.setSelection(str.length() > 13 ? 13 : str.length());
                }
                // str stays empty unless the branch above ran, so this only cuts reformatted text;
                // twelve digits give 14 characters, cut to 13, which drops the last digit.
                if (str.length() >= 13) {
                    phoneEditText.setText(str.subSequence(0, 13));
                    phoneEditText.setSelection(13);
                }
                formatting = false;

                // Runs for every change outside the guard, including the clear from the right
                // drawable, which reports onFail because the stripped text is then empty.
                if (messageListener != null)
                    if (getPhoneNum().length() == 11){
                        messageListener.onSuccess(0,"手机号码输入完成");
                    }else{
                        messageListener.onFail("手机号码输入未完成");
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Tapping the right compound drawable clears the input
        new DrawableTouchHelper().bindTextView(phoneEditText, new DrawableTouchHelper.OnDrawableClickListener() {
            @Override
            public void onLeft(View view, Drawable drawable) {
            }

            @Override
            public void onRight(View view, Drawable drawable) {
                phoneEditText.setText("");
                phoneEditText.setSelection(0);
            }
        });
    }

    private void updateRightDrawable(boolean isVisible) {
        phoneEditText.setCompoundDrawables(phoneEditText.getCompoundDrawables()[0], phoneEditText.getCompoundDrawables()[1], null, phoneEditText.getCompoundDrawables()[3]);
    }

    public void setTextHint(CharSequence hint) {
        phoneEditText.setHint(hint);
    }

    public void hideLeftCode() {
        leftCodeView.setVisibility(GONE);
    }

    public void hideRightButton() {
        // Keeps the left, top and bottom drawables and drops only the right one, the icon whose
        // tap clears the input.
        phoneEditText.setCompoundDrawables(phoneEditText.getCompoundDrawables()[0], phoneEditText.getCompoundDrawables()[1], null, phoneEditText.getCompoundDrawables()[3]);
    }

    public String getPhoneNumStr() {
        return phoneEditText.getText().toString();
    }

    public String getPhoneNum() {
        // Removes spaces only; this is the value whose length is checked against 11 before the
        // listener is called.
        return phoneEditText.getText().toString().replaceAll(" ", "");
    }

    public void setMessageListener(MessageListener listener){
        this.messageListener = listener;
    }
}
