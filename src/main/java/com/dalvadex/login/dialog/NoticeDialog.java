/*
 * Shows a confirm-or-cancel notice; IdcardDialog uses it to hold back an under-18 submission until
 * the user confirms. newInstance puts the optional text into the arguments, onCreate reads it
 * back, and onCreateView inflates the layout, sets up the window and routes both buttons to
 * onClick. Confirm dismisses and then calls the listener's onSuccess with code 0, while cancel
 * only dismisses, so the caller hears nothing back.
 */
package com.dalvadex.login.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

public class NoticeDialog extends BaseDialogFragment implements View.OnClickListener{
    private Button confirmButton;
    private Button cancelButton;
    private MessageListener messageListener;
    private String content;
    private TextView  contentText;

    public NoticeDialog(){}

    public static NoticeDialog newInstance(String content){
        Bundle bundle = new Bundle();
        bundle.putString("content",content);
        NoticeDialog dialog = new NoticeDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            content = bundle.getString("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_notice", mActivity),container,false);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams lp = window.getAttributes();
            // Assigning flags replaces the whole set with FLAG_NOT_FOCUSABLE, so this window does
            // not take input focus.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            window.setAttributes(lp);
            window.setDimAmount(0.3f);
        }
        // Only outside taps are blocked here; unlike IdcardDialog, setCancelable is left at its
        // default.
        getDialog().setCanceledOnTouchOutside(false);

        // The close icon gets this listener but is hidden, and its id matches neither branch of
        // onClick.
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setVisibility(View.GONE);

        confirmButton = (Button) view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        cancelButton = (Button) view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));

        // Confirm takes the drawable IdcardDialog uses for its disabled commit state and cancel
        // takes the normal one, but both buttons stay clickable.
        confirmButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        cancelButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // An empty content keeps the layout's own wording.
        contentText = (TextView) view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }
        return view;
    }

    /**
     * Repeats the button wiring of onCreateView without the window setup or the content text.
     */
    private void initViews(View view){
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setVisibility(View.GONE);

        confirmButton = (Button) view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        cancelButton = (Button) view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));

        confirmButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        cancelButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name on each click to match the layout's views. The dialog is
        // dismissed before the callback runs, and the null check lets it be shown without a
        // listener.
        if(view.getId() == WebDialog.getId("dalvadex_dialog_btn_1", mActivity)){
            dismissDialog();
            if(messageListener != null){
                messageListener.onSuccess(0,"ok");
            }
        }else if(view.getId() == WebDialog.getId("dalvadex_dialog_btn_2", mActivity)){
            dismissDialog();

        }
    }

    /**
     * Without a listener, confirm only dismisses, the same as cancel.
     */
    public void setMessageListener(MessageListener listener){
        this.messageListener = listener;
    }
}
