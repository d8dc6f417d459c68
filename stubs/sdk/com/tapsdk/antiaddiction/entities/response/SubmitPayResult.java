/* Stand-in for the anti-addiction kit's SubmitPayResult: the (empty) answer to a submitted payment. */
package com.tapsdk.antiaddiction.entities.response;

public class SubmitPayResult {
}
