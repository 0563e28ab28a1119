/*
 * Receives whether Facebook is enabled, from FacebookLoginActivity.checkFacebookSdkEnabled.
 */
package com.galvera.Galvera.communication.facebook;

public interface SdkCheckCallback {
    void onResult(boolean enabled);
}
