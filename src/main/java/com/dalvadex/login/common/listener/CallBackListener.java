package com.dalvadex.login.common.listener;

import com.dalvadex.common.base.BaseFragment;

/**
 * callback Listener
 */
public interface CallBackListener {
    /**
     * on callback finish
     *
     * @param needCloseLogin need close login dialog
     */
    void onFinish(boolean needCloseLogin);

    /**
     * on change view
     *
     * @param viewHeight view height
     */
    void onChangeView(int viewHeight);

    /**
     * on back press
     */
    void onBackPress();

    /**
     * add fragment
     *
     * @param baseFragment      baseFragment
     * @param needAddToBackStack need add to back stack
     */
    void onAddFragment(BaseFragment baseFragment, boolean needAddToBackStack);

    /**
     * replace fragment
     *
     * @param baseFragment      baseFragment
     * @param needAddToBackStack need add to back stack
     */
    void onReplaceFragment(BaseFragment baseFragment, boolean needAddToBackStack);
}
