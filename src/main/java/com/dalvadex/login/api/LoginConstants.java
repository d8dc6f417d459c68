/*
 * Declares one shared login constant, LOGIN_REQUEST_CODE, set to 101.
 */
package com.dalvadex.login.api;

public interface LoginConstants {
    int LOGIN_REQUEST_CODE = 101;
}
