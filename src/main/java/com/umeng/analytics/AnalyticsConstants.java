/*
 * Holds the collector URLs as a mutable public static array, which tests replace with the address
 * of their own server.
 */
package com.umeng.analytics;

/**
 * Where the library sends its data.
 */
public class AnalyticsConstants {
    /**
     * The collectors that UploadClient posts each session to, in turn. By default the collector
     * stand-in of stubs/ on this machine.
     */
    public static String[] uploadUrls = {"http://127.0.0.1:8660/collect"};

    private AnalyticsConstants() {
    }
}
