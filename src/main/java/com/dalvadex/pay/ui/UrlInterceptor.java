package com.dalvadex.pay.ui;

/**
 * 通过 url 匹配决定逻辑
 */
public interface UrlInterceptor {

    /**
     * checks whether url should intercept
     *
     * @param url url to check
     * @return should intercept
     */
    boolean shouldIntercept(String url);

}
