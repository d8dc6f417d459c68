/*
 * Shows the accounts stored by UserInfoDao in a spinner, lets the user delete one, and logs in
 * again with the chosen account's uid and token. The adapter loads the list when it is built and
 * reloads it after each delete. The selection listener reads the list again and stores the
 * matching entry in currentUser, which the login click depends on. The login click sends a token
 * check through LoginApi, rewrites the response's datum for one result code, closes the host
 * without a cancel and passes the response to LoginApi.handleLoginResult. Both host listeners are
 * fetched in onCreate, so the view must be built after onCreate.
 */
package com.dalvadex.login.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.login.common.db.UserInfoDao;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.dalvadex.login.common.listener.CallBackListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.pay.ui.WebDialog;
import com.dalvadex.sdk.DALVADEXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class HistoricalAccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Fetched from the host activity in onCreate and used with no null check, so the hosting
     * activity has to implement both CallBackListener and LoginListener.
     */
    CallBackListener callbackListener;
    LoginListener loginListener;

    private SpAdapter accountAdapter;
    private Spinner accountSpinner;
    /**
     * Account sent by the login button. SpinnerSelectedListener sets it, and so does
     * SpAdapter.notifyThis after a delete; it stays null until one of them runs.
     */
    UserInfo currentUser;
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Always attaches an empty Bundle; onCreate reads no arguments.
     */
    public static HistoricalAccountFragment newInstance() {
        HistoricalAccountFragment mFragment = new HistoricalAccountFragment();
        Bundle bundle = new Bundle();
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackListener = getActivityCallback(CallBackListener.class);
        loginListener = getActivityCallback(LoginListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView");
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_historical_account_fragment", mContext), container, false);
        // Asks the host for view size 1 before the view is shown; PhoneLoginActivity stores it and
        // uses it to size its window.
        callbackListener.onChangeView(1);
        view.findViewById(WebDialog.getId("dalvadex_btn_login", mContext)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_other", mContext)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_sp_im_btn", mContext)).setOnClickListener(this);
        accountSpinner = (Spinner) view.findViewById(WebDialog.getId("dalvadex_sp_account", mContext));
        // The adapter reads the stored accounts in its constructor, so the row list stays fixed
        // until a delete calls notifyThis.
        accountAdapter = new SpAdapter(mContext, WebDialog.getLayout("dalvadex_item_account_view", mContext));
        accountSpinner.setAdapter(accountAdapter);
        // Each selection, including the spinner's first one, sets currentUser from the stored
        // list.
        accountSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        return view;
    }

    private void initView(View view) {
        callbackListener.onChangeView(1);
        view.findViewById(WebDialog.getId("dalvadex_btn_login", mContext)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_tv_btn_other", mContext)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_sp_im_btn", mContext)).setOnClickListener(this);
        accountSpinner = (Spinner) view.findViewById(WebDialog.getId("dalvadex_sp_account", mContext));
        accountAdapter = new SpAdapter(mContext, WebDialog.getLayout("dalvadex_item_account_view", mContext));
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
    }

    @Override
    public void onResume() {
        //页面埋点
        AnalysisUtils.getInstance("pg_switch", "").trackPage(mActivity);
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Each click looks up the three ids by name through WebDialog.getId and compares them in
        // order; only the first match runs.
        if (v.getId() == WebDialog.getId("dalvadex_btn_login", mContext)) {
            AnalysisUtils.getInstance().trackLogin(mActivity);
            // The uid and token come from currentUser, so the server checks the stored pair chosen
            // in the spinner.
            LoginApi
                    .getInstance()
                    .validateToken(DALVADEXPlatform.getInstance().getActivity(), currentUser.getUid(), currentUser.getToken(), new DHHttpCallBack<String>(DALVADEXPlatform.getInstance().getActivity()) {

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            // A network failure goes to the login listener with a fixed message.
                            // onFinish is not called, so the window stays open.
                            loginListener.onLoginFail("网络异常");
                        }


                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                JSONObject obj = new JSONObject(t);
                                // Only when resultCode is 11006 is datum replaced by the chosen
                                // uid, e.g. {"resultCode":11006,"datum":x} becomes
                                // {"resultCode":11006,"datum":"<uid>"}. Any other code passes t on
                                // unchanged.
                                if (obj.optInt("resultCode") == 11006) {
                                    obj.remove("datum");
                                    obj.put("datum", currentUser.getUid());
                                    t = obj.toString();
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON is still passed on unchanged to
                                // handleLoginResult.
                                e.printStackTrace();
                            }
                            // onFinish(false) closes the host without reporting a cancel, and it
                            // runs before handleLoginResult is called.
                            callbackListener.onFinish(false);
                            LoginApi.getInstance().handleLoginResult(mActivity, t, loginListener);
                        }
                    });
        } else if (v.getId() == WebDialog.getId("dalvadex_tv_btn_other", mContext)) {
            AnalysisUtils.getInstance("pg_switch", "btn_switch_other","").trackButton(mActivity);
            // Opens the phone login form with no linking and empty account and token. The true
            // flag keeps this screen on the back stack.
            callbackListener.onReplaceFragment(PhoneLoginFragment.newInstance(false, "", ""), true);

        } else if (v.getId() == WebDialog.getId("dalvadex_sp_im_btn", mContext)) {
            // The arrow image only opens the spinner's dropdown.
            accountSpinner.performClick();
        }

    }

    /**
     * Reads the account list again from UserInfoDao and takes the entry at the selected position.
     * The adapter reads the same DAO, so positions line up while both reads return the same order.
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<UserInfo> list = (ArrayList<UserInfo>) UserInfoDao.getInstance().find(mActivity);
            currentUser = list.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Adapter over the stored accounts. Each row shows getAccountView() and a delete image.
     */
    class SpAdapter extends BaseAdapter {

        private final int layoutResId;
        private ArrayList<UserInfo> accounts;
        /**
         * Reference to the outer fragment, used by row handlers to reach its context, currentUser
         * and callbackListener.
         */
        HistoricalAccountFragment fragment;

        public SpAdapter(Context context, int resource) {
            fragment = HistoricalAccountFragment.this;
            layoutResId = resource;
            this.accounts = (ArrayList<UserInfo>) UserInfoDao.getInstance().find(mActivity);
            Log.d("db size : " + accounts.size());
        }

        /**
         * Reloads after a delete. If accounts remain, it refreshes the rows and makes the one at
         * the spinner's position current (the last one when that position is gone). If none
         * remain, it swaps to the phone form without a back-stack entry, so back cannot return to
         * an empty list.
         */
        public void notifyThis() {
            accounts = (ArrayList<UserInfo>) UserInfoDao.getInstance().find(mActivity);
            if (accounts.size() > 0) {
                notifyDataSetChanged();
                fragment.currentUser = accounts.get(Math.min(fragment.accountSpinner.getSelectedItemPosition(), accounts.size() - 1));
            } else {
                fragment.callbackListener.onReplaceFragment(PhoneLoginFragment.newInstance(false, "", ""), false);
            }

        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is also used as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (convertView == null) {
                view = LayoutInflater.from(fragment.mContext).inflate(this.layoutResId, parent, false);
            } else {
                view = convertView;
            }
            //更新ui
            TextView account = (TextView) DHUIHelper.findViewById(view, "dalvadex_item_account", fragment.mContext);
            ImageView deleteButton = (ImageView) DHUIHelper.findViewById(view, "dalvadex_item_btn", fragment.mContext);
            // The listener is set again on every bind, so a reused row deletes the account at its
            // current position.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("del:" + accounts.get(position).getUid());
                    // Deletes by uid, then notifyThis reloads the list from the DAO.
                    UserInfoDao.getInstance().delete(fragment.mContext, accounts.get(position).getUid());
                    notifyThis();
                }
            });
            account.setText(accounts.get(position).getAccountView());

            return view;
        }
    }

}
