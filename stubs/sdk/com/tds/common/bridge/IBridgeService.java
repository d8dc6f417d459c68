/* Stand-in for the TDS bridge's IBridgeService: the marker interface every bridge service extends. */
package com.tds.common.bridge;

public interface IBridgeService {
}
