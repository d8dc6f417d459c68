/* Stand-in for the anti-addiction kit's CheckPayResult: whether the current player may pay, with a title and text. */
package com.tapsdk.antiaddiction.entities.response;

public class CheckPayResult {
    public boolean status;
    public String title;
    public String description;

    public CheckPayResult(boolean status, String title, String description) {
        this.status = status;
        this.title = title;
        this.description = description;
    }
}
