/* Stand-in for the MSA OAID SDK's IIdentifierListener: receives the id supplier (or null). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
