/* Stand-in for the anti-addiction UI kit's TapTapIdentifyInfoResult: the identify code fetched for a TapTap sign-in. */
package com.tapsdk.antiaddictionui.entities.response;

public class TapTapIdentifyInfoResult {
    public String code;

    public TapTapIdentifyInfoResult(String code) {
        this.code = code;
    }
}
