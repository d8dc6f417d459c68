/*
 * Collects a real name and an 18-character ID number, checks them locally, and posts them to the
 * login server for identity verification. newInstance stores the token and user id as arguments,
 * onCreate copies them into fields, and onCreateView inflates the layout and wires the close,
 * switch-account and commit buttons and the input watchers. A commit runs a fast-click guard, the
 * name and format checks, then isAdult; a holder under 18 first sees a NoticeDialog whose confirm
 * button continues to submitIdentity. Every outcome is reported through messageListener, which is
 * called without a null check, so setMessageListener must run before the user can press anything.
 */
package com.dalvadex.login.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.common.util.WebJsBridge;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.login.ui.protocol.ProtocolWebActivity;
import com.dalvadex.pay.ui.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdcardDialog extends BaseDialogFragment{
    EditText idcardEdit;
    EditText nameEdit;
    MessageListener messageListener;
    /**
     * Session token and user id read from the arguments; both are put into the request map, and
     * ConcurrentHashMap rejects null values, so newInstance should be given non-null strings.
     */
    String token;
    String userId;
    private Button commitButton;
    private AgreementTextView agreementText;

    /**
     * The framework re-creates fragments through this empty constructor, which is why token and
     * user id travel in the arguments Bundle rather than as constructor parameters.
     */
    public IdcardDialog(){}

    /**
     * The keys "token" and "userid" must match the ones read back in onCreate.
     */
    public static IdcardDialog newInstance(String token, String userid){
        Bundle bundle = new Bundle();
        bundle.putString("token",token);
        bundle.putString("userid",userid);
        IdcardDialog dialog = new IdcardDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the dialog was built without newInstance; the fields then
        // stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            token = bundle.getString("token");
            userId = bundle.getString("userid");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Layouts, ids and drawables are looked up by resource name through the WebDialog helpers,
        // so renaming a resource in the layout breaks the lookup at run time.
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_idcard", mActivity),container,false);
        // Neither outside taps nor the back key close the dialog, so the close and switch buttons
        // are the user's only ways out and both report to messageListener.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            // 设置dialog的flag
            WindowManager.LayoutParams lp = window.getAttributes();
            // Assigning flags replaces the whole flag set rather than adding to it; clearFlags
            // then removes FLAG_ALT_FOCUSABLE_IM again, and setSoftInputMode asks for the keyboard
            // to be shown when the dialog opens.
            lp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setAttributes(lp);
            // 设置灰度关闭背景窗口
            window.setDimAmount(0.2f);
        }

        idcardEdit = (EditText) view.findViewById(WebDialog.getId("dalvadex_edittext_idcard", mActivity));
        nameEdit = (EditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mActivity));
        agreementText = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_textview_activation", mActivity));
        String tips = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》、《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》的要求，网络游戏用户必须进行有效的实名认证，方可体验游戏服务。";
        agreementText.setTextColor("#808080");
        agreementText.setTextSize(10);
        agreementText.setClickTextColor("#f68900");
        agreementText.hideCheckBox();
        agreementText.setText(tips, false);
        // Links inside the notice text open the tapped URL in ProtocolWebActivity with an empty
        // second argument.
        agreementText.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String linkUrl) {
                ProtocolWebActivity.jumpToProtocol(mActivity,"",linkUrl);
            }
        });

        //隐藏返回按钮
        view.findViewById(WebDialog.getId("dalvadex_back_img_button", mActivity)).setVisibility(View.GONE);
        // Closing reports code -2 and the switch link reports -1, which lets the caller tell a
        // cancel from an account switch; both dismiss first, then log, then notify.
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                DHLogger.e("431004::SDK_CLIENT_IDVIEW_CANCEL","401",DHLogJson.Json().log("取消实名认证").toJson());
                messageListener.onSuccess(-2,"取消验证");
            }
        });
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_change", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                AnalysisUtils.getInstance("pg_name","btn_name_switch","").trackButton(mActivity);
                DHLogger.e("431005::SDK_CLIENT_IDVIEW_SWITCH","401",DHLogJson.Json().log("取消实名认证").toJson());
                messageListener.onSuccess(-1,"主动切换账号");
            }
        });

        commitButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_commit", mActivity));
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFastClick filters repeated taps on the button, so a quick double tap does not
                // start a second submission.
                if (WebJsBridge.isFastClick(view)){
                    Log.d("重复提交");
                    return;
                }else{
                    AnalysisUtils.getInstance("pg_name","btn_name","").trackButton(mActivity);

                    final String acName = nameEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(acName)){
                        Log.d("姓名不能为空");
                        Toast.makeText(mActivity,"姓名不能为空",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Upper-casing turns a trailing lower-case x into the X that the format check
                    // expects, and the upper-cased value is what gets submitted.
                    final String acCard = idcardEdit.getText().toString().trim().toUpperCase();
                    if(!isValidIdCard(acCard)){   //身份证无效
                        Log.d("身份证不合法:"+acCard);
                        Toast.makeText(mActivity,"请输入正确的身份证号",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // isAdult is reached only with a format-valid 18-character card, so its fixed
                    // substrings are in range. Minors see the notice first: only its confirm
                    // button calls submitIdentity, while its other button drops the submission and
                    // leaves this dialog open for editing.
                    if(!isAdult(acCard)){
                        NoticeDialog dialog = NoticeDialog.newInstance("");
                        dialog.setMessageListener(new MessageListener() {
                            @Override
                            public void onSuccess(int code, String message) {
                                submitIdentity(acName,acCard);
                            }

                            @Override
                            public void onFail(String message) {

                            }
                        });
                        dialog.showDialog(mActivity, "notice");

                    }else{
                        // Adults skip the notice and submit straight away.
                        submitIdentity(acName,acCard);
                    }
                }
            }
        });

        // Both fields recompute the commit button state after every edit.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommitState();
            }
        });
        idcardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommitState();
                // Caps input at 18 characters, so a pasted 20-character value keeps its first 18.
                // setText re-enters this watcher, but the second pass sees exactly 18 characters
                // and stops there; setSelection puts the cursor back at the end.
                if(idcardEdit.getText().toString().length() > 18){
                    idcardEdit.setText(idcardEdit.getText().toString().substring(0,18));
                    idcardEdit.setSelection(18);
                }
            }
        });

        // Runs once after setOnClickListener, which marks the button clickable, so an empty form
        // starts disabled.
        updateCommitState();

        // Records the page view and logs that the dialog opened.
        AnalysisUtils.getInstance("pg_name","").trackPage(mActivity);
        DHLogger.d("431000::SDK_CLIENT_IDVIEW_OPEN","401",DHLogJson.Json().log("open idcard dialog").toJson());
        return view;
    }




    /**
     * Repeats the view lookup, listener wiring and initial button state of onCreateView.
     */
    private void initViews(View view){
        idcardEdit = (EditText) view.findViewById(WebDialog.getId("dalvadex_edittext_idcard", mActivity));
        nameEdit = (EditText) view.findViewById(WebDialog.getId("dalvadex_edittext_name", mActivity));
        agreementText = (AgreementTextView) view.findViewById(WebDialog.getId("dalvadex_textview_activation", mActivity));
        String tips = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》、《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》的要求，网络游戏用户必须进行有效的实名认证，方可体验游戏服务。";
        agreementText.setTextColor("#808080");
        agreementText.setTextSize(10);
        agreementText.setClickTextColor("#f68900");
        agreementText.hideCheckBox();
        agreementText.setText(tips, false);
        agreementText.setOnLinkClickedListener(new AgreementTextView.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String linkUrl) {
                ProtocolWebActivity.jumpToProtocol(mActivity,"",linkUrl);
            }
        });

        //隐藏返回按钮
        view.findViewById(WebDialog.getId("dalvadex_back_img_button", mActivity)).setVisibility(View.GONE);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                DHLogger.e("431004::SDK_CLIENT_IDVIEW_CANCEL","401",DHLogJson.Json().log("取消实名认证").toJson());
                messageListener.onSuccess(-2,"取消验证");
            }
        });
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_change", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                AnalysisUtils.getInstance("pg_name","btn_name_switch","").trackButton(mActivity);
                DHLogger.e("431005::SDK_CLIENT_IDVIEW_SWITCH","401",DHLogJson.Json().log("取消实名认证").toJson());
                messageListener.onSuccess(-1,"主动切换账号");
            }
        });

        commitButton = (Button) view.findViewById(WebDialog.getId("dalvadex_btn_commit", mActivity));
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WebJsBridge.isFastClick(view)){
                    Log.d("重复提交");
                    return;
                }else{
                    AnalysisUtils.getInstance("pg_name","btn_name","").trackButton(mActivity);

                    final String acName = nameEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(acName)){
                        Log.d("姓名不能为空");
                        Toast.makeText(mActivity,"姓名不能为空",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String acCard = idcardEdit.getText().toString().trim().toUpperCase();
                    if(!isValidIdCard(acCard)){   //身份证无效
                        Log.d("身份证不合法:"+acCard);
                        Toast.makeText(mActivity,"请输入正确的身份证号",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(!isAdult(acCard)){
                        NoticeDialog dialog = NoticeDialog.newInstance("");
                        dialog.setMessageListener(new MessageListener() {
                            @Override
                            public void onSuccess(int code, String message) {
                                submitIdentity(acName,acCard);
                            }

                            @Override
                            public void onFail(String message) {

                            }
                        });
                        dialog.showDialog(mActivity, "notice");

                    }else{
                        submitIdentity(acName,acCard);
                    }
                }
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommitState();
            }
        });
        idcardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommitState();
                if(idcardEdit.getText().toString().length() > 18){
                    idcardEdit.setText(idcardEdit.getText().toString().substring(0,18));
                    idcardEdit.setSelection(18);
                }
            }
        });

        updateCommitState();
    }

    /**
     * Enables the button once the name is non-empty and the trimmed card has at least 15
     * characters; a card of 15 to 17 characters enables it but is then rejected by isValidIdCard
     * on click. Relies on commitButton being assigned, which holds because the watchers are added
     * after it.
     */
    final void updateCommitState(){
        String acCard = idcardEdit.getText().toString().trim();
        String acName = nameEdit.getText().toString().trim();
        if(acName.length() > 0 && acCard.length() >= 15){
            commitButton.setClickable(true);
            commitButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));
        }else{
            commitButton.setClickable(false);
            commitButton.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        }
    }


    /**
     * 根据身份证计算是否是成年人
     */
    static boolean isAdult(String idcard){
        // Characters 6 to 9 hold the birth year and 10 to 13 the month and day. Adding 18 to the
        // year gives the 18th birthday: birth year 2005 becomes 2023 with the same month and day.
        // The parsed date is midnight in the default time zone, so the holder counts as adult from
        // the start of that day.
        String year = idcard.substring(6, 10);
        String monthDay = idcard.substring(10, 14);
        // The formatter is lenient by default, so a 29 February birthday whose 18th anniversary
        // falls in a non-leap year rolls to 1 March instead of failing to parse.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        boolean pass = false;
        try {
            Date date = formatter.parse((Integer.parseInt(year) + 18) + monthDay);
            Date now = new Date();
            pass = now.after(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return pass;
    }

    /**
     * Posts the name and card as form fields with action "idcard" to the login server's handler.
     * ConcurrentHashMap throws on null values, so the app id, userId and token must all be
     * non-null here. Each callback runs its superclass handler before its own logic.
     */
    private void submitIdentity(String acName,String acCard){
        DHLogger.d("431001::SDK_CLIENT_IDVIEW_POST","401",DHLogJson.Json().log("提交实名信息").toJson());

        // Logs only whether a session id is cached, not its value.
        Log.d("session_id present:" + !TextUtils.isEmpty(CacheManager.getString("session_id")));
        String url = UrlConfig.getLoginUrl(mActivity) + "/Native/AjaxRegSDKHandler.ashx";
        ConcurrentHashMap params = new ConcurrentHashMap<>();
        params.put("action","idcard");
        params.put("appid",LoginApi.getAppId(mActivity));
        params.put("acName",acName);
        params.put("acCard",acCard);
        params.put("userid",userId);
        params.put("token",token);
        DHHttpUtils.post(mActivity, url, params, new DHHttpCallBack<String>(mActivity) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt yields 0 when the code is missing, which falls into the failure
                    // branch; the server's resultInfo is shown as a toast on both branches.
                    int resultCode = jsonObject.optInt("resultCode");
                    String resultInfo = jsonObject.optString("resultInfo");
                    DHUIHelper.ShowToast(IdcardDialog.this.mActivity,resultInfo);
                    // 10000 is the only success code: the dialog closes and the caller receives
                    // 10000 with the server message.
                    if(resultCode == 10000){
                        DHLogger.d("431002::SDK_CLIENT_IDVIEW_POST_SUCC","401",DHLogJson.Json().log("提交实名信息成功").toJson());
                        IdcardDialog.this.dismiss();

                        messageListener.onSuccess(resultCode,resultInfo);
                    }else{
                        DHLogger.e("431003::SDK_CLIENT_IDVIEW_POST_FAIL","401",DHLogJson.Json().log("提交实名信息失败").toJson());
                        // On failure the dialog stays open, so the user can correct the fields and
                        // submit again.
                        messageListener.onFail(resultInfo);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DHLogger.e("431003::SDK_CLIENT_IDVIEW_POST_FAIL","401",DHLogJson.Json().log("提交实名信息失败,返回数据异常").toJson());
                    // An unparsable body is reported as a failure with a fixed message, and the
                    // dialog stays open.
                    messageListener.onFail("返回数据异常");
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                DHLogger.d("431003::SDK_CLIENT_IDVIEW_POST_FAIL","401",DHLogJson.Json().log("提交实名信息失败,网络请求异常").toJson());
                // A network failure reports the same message as a malformed response, so the
                // caller cannot tell the two apart by text.
                messageListener.onFail("返回数据异常");
            }
        });
    }

    /**
     * 验证身份证是否合法
     */
    private static boolean isValidIdCard(String idCard) {
        // Accepts exactly 18 characters: a non-zero first digit and five more digits, a year from
        // 1900 to 2099, month 01 to 12, day 01 to 31 for any month, three digits, and a final
        // digit or X.
        String regex = "^[1-9]\\d{5}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[1-2]\\d|3[0-1])\\d{3}(\\d|X)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(idCard);
        return m.matches();
    }

    /**
     * Must be called before the user can press close, switch or commit, since those paths call the
     * listener directly.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

}
