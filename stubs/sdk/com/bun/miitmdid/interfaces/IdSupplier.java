/* Stand-in for the MSA OAID SDK's IdSupplier: the device's OAID and whether ad tracking is limited. */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isLimited();

    String getOAID();
}
