/*
 * Receives the install source string each time the tracker reports one.
 */
package com.zaltatia.tracker;

public interface IGSNListener {
    void onInstallReferrer(String source);
}
