/*
 * Base for support-library fragments that logs each lifecycle callback and keeps the attached
 * activity in mContext and mActivity. The helpers below read that activity to report the screen
 * orientation and to give typed access to it as a callback.
 */
package com.dalvadex.common.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dh.logsdk.log.Log;

public class BaseFragment extends Fragment {

    protected View view;
    public Activity mContext, mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("----> onAttach");
        mContext = activity;
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("----> onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("----> onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----> onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("----> onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("----> onDestroy!");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("----> onDestroyView!");
    }

    /**
     * Reads mContext, so it works only after onAttach.
     */
    public boolean isLandScape() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the host activity cast to the given interface when its class implements it, else
     * null, including before onAttach; the unchecked cast is guarded by the isAssignableFrom test.
     */
    protected <T> T getActivityCallback(Class<T> callbackInterface) {
        if (mContext != null && callbackInterface.isAssignableFrom(mContext.getClass())) {
            return (T) mContext;
        }
        return null;
    }
}
