/*
 * Stand-in for the image recogniser's licence and data sync client (com.raldabex.core.Sync), whose
 * licence server cannot be had here. It always refuses: init fails with invalid credentials (never
 * a network warning), and as no licence is ever granted, no sync brings any reference data.
 */
package com.raldabex.core;

import android.util.Log;

import java.util.List;

public class Sync {

    public enum ERROR_CODE {
        ERROR_NONE, ERROR_NETWORK, ERROR_INVALID_CREDENTIALS, ERROR_UNKNOWN, ERROR_DECOMPRESSION,
        ERROR_SYNC_FAILED, WARNING_NETWORK
    }

    private static final String TAG = "Sync";

    private ERROR_CODE lastErrorCode = ERROR_CODE.ERROR_INVALID_CREDENTIALS;

    public Sync(String path) {
        Log.i(TAG, "Recogniser data kept in " + path);
    }

    /** The licence server refuses every key. */
    public boolean init(String key, String secret) {
        lastErrorCode = ERROR_CODE.ERROR_INVALID_CREDENTIALS;
        return false;
    }

    public boolean startSync() {
        return startSync(null);
    }

    /** Without a licence the server hands out no data. */
    public boolean startSync(List<String> exemptedTags) {
        lastErrorCode = ERROR_CODE.ERROR_INVALID_CREDENTIALS;
        return false;
    }

    public ERROR_CODE getLastErrorCode() {
        return lastErrorCode;
    }

    public void close() {
    }
}
