/* Stand-in for the anti-addiction kit's IdentifyState: real-name state, 0 verified, 1 under review, other values failed. */
package com.tapsdk.antiaddiction.entities.response;

public class IdentifyState {
    public int identifyState;

    public IdentifyState(int identifyState) {
        this.identifyState = identifyState;
    }
}
