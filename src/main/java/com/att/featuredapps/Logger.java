/*
 * Holds compile-time flags; with every flag false, HistoryManager.addEvent records nothing.
 */
package com.att.featuredapps;

public final class Logger {
	
    public static final boolean isDebug = false;

    public static final boolean turnOffMetrics = false;
	public static final boolean turnOffMarket = false;
    public static final boolean isXmlDebug = false;
}
