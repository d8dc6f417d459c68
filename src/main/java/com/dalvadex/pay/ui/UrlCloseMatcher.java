package com.dalvadex.pay.ui;

/**
 * 通过 url 匹配决定逻辑
 */
public interface UrlCloseMatcher {

    /**
     * checks whether url is match
     *
     * @param newUrl url to check
     * @return whether the dialog may be closed
     */
    boolean matches(String newUrl);
}
