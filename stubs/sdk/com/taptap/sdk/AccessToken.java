/* Stand-in for the TapTap login SDK's AccessToken: the MAC token a sign-in hands back (fields as TapApi reads them). */
package com.taptap.sdk;

public class AccessToken {
    public String kid;
    public String access_token;
    public String mac_algorithm;
    public String mac_key;

    public AccessToken(String kid, String accessToken, String macAlgorithm, String macKey) {
        this.kid = kid;
        this.access_token = accessToken;
        this.mac_algorithm = macAlgorithm;
        this.mac_key = macKey;
    }
}
