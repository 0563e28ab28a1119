/*
 * Receives the outcome of a login started with FacebookLoginActivity.startLogin, tagged with its
 * Type.
 */
package com.galvera.Galvera.communication.facebook;

public interface LoginProvider {

    public static enum Type {
        FACEBOOK
    }

    void onSuccess(Type type, String accessToken, long expiresAt, String scopes);

    void onError(Type type, Exception error);
}
