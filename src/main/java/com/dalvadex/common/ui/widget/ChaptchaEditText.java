/*
 * Six-character code entry: a single EditText takes the real input, and six TextViews mirror it,
 * one character per box. After each edit, the text watcher stores the whole text and tells the
 * listener whether at least six characters are present. It then fills the boxes in order and
 * switches each one to a checked or normal background. A second touch-down on the field within 500
 * ms of the previous one is consumed before the field sees it.
 */
package com.dalvadex.common.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dh.logsdk.log.Log;
import com.dalvadex.pay.ui.WebDialog;

public class ChaptchaEditText extends LinearLayout {
    private Context mContext;
    private View view;
    private EditText inputField;
    private TextView[] digitViews;
    private String content;
    private InputCompleteListener listener;
    /**
     * Time of the previous ACTION_DOWN on the input, used for the 500 ms check. It starts at 0, so
     * the first touch always passes.
     */
    private long lastTouchTime = 0;

    public ChaptchaEditText(Context context) {
        super(context);
        initView(context);
    }

    public ChaptchaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChaptchaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        this.view = LayoutInflater.from(context).inflate(WebDialog.getLayout("dalvadex_view_et_chaptcha", context), null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.view, params);

        // Exactly six boxes. afterTextChanged loops over indexes 0 to 5 and relies on this length.
        digitViews = new TextView[6];
        digitViews[0] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_1", context));
        digitViews[1] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_2", context));
        digitViews[2] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_3", context));
        digitViews[3] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_4", context));
        digitViews[4] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_5", context));
        digitViews[5] = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_6", context));
        inputField = (EditText) this.view.findViewById(WebDialog.getId("dalvadex_view_et_chaptcha_input", context));
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested and the soft keyboard toggled as soon as the view is built.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        inputField.addTextChangedListener(this.textWatcher);
        inputField.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        long curTouchTime = System.currentTimeMillis();
                        // Example: for touches at 1000 ms and 1300 ms, the second returns true and
                        // is swallowed. The stamp is updated either way, so a steady run of taps
                        // 400 ms apart is all swallowed after the first. Other actions fall
                        // through and return false.
                        if (curTouchTime - lastTouchTime < 500) {
                            lastTouchTime = curTouchTime;
                            return true;
                        }
                        lastTouchTime = curTouchTime;
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Field initializers run after the superclass constructor and before initView, so this watcher
     * is non-null when initView registers it.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("CharSequence:" + s + "  start:" + start + "  before:" + before + "  count:" + count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            content = inputField.getText().toString();
            if (listener != null) {
                // The listener is called before the boxes update. If the field holds more than six
                // characters, the full string is passed on, but only the first six appear in the
                // boxes.
                if (content.length() >= 6) {
                    listener.inputComplete(content);
                } else {
                    listener.invalidContent(content);
                }
            }
            for (int i = 0; i < 6; i++) {
                if (i < content.length()) {
                    digitViews[i].setText(String.valueOf(content.charAt(i)));
                    digitViews[i].setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_checked", mContext));
                } else {
                    digitViews[i].setText("");
                    digitViews[i].setBackgroundResource(WebDialog.getDrawable("dalvadex_chaptcha_et_bg_nor", mContext));
                }
            }
        }
    };

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.listener = inputCompleteListener;
    }

    public void clearText(){
        // Clearing fires afterTextChanged, so the listener gets invalidContent("") and all six
        // boxes reset to the normal background.
        inputField.setText("");
    }

    public String getEditContent() {
        // Null until the first text change, because content is only set in afterTextChanged.
        return content;
    }

    public interface InputCompleteListener {
        void inputComplete(String str);

        void invalidContent(String str);
    }
}
