// Stand-in for the Facebook Android SDK's Session, for tests and the example only: a sign-in
// service is not rebuilt. Its login screen is any activity that answers request code 64206; OK
// grants the requested permissions with a token that this stand-in issues, and cancel refuses.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

    private static final String LOGIN_ACTION = "com.facebook.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * The Context and application ID are ignored, so build always gives a new CREATED session even
     * without an ID; the SDK's Session throws when it finds no application ID.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    private static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        /**
         * The audience and login behavior are ignored, unlike the SDK's OpenRequest, which keeps
         * them for the login.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setPermissions(List permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List permissions) {
            super(activity);
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private AccessToken token;
    private AuthorizationRequest pendingRequest;

    private static Session activeSession;

    /**
     * The global session is the one that the game set; none until then.
     */
    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Compares by identity: a callback may be a proxy that answers equals with null.
     */
    public void removeCallback(StatusCallback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i) == callback) {
                callbacks.remove(i);
            }
        }
    }

    public void openForRead(OpenRequest request) {
        authorize(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        authorize(request);
    }

    public void open(AccessToken token, StatusCallback callback) {
        if (callback != null) {
            addCallback(callback);
        }
        this.token = token;
        setState(SessionState.OPENED, null);
    }

    public String getAccessToken() {
        return token == null ? null : token.token;
    }

    public Date getExpirationDate() {
        return token == null ? null : token.expires;
    }

    public List<String> getPermissions() {
        return token == null ? new ArrayList<String>() : token.permissions;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AuthorizationRequest request = pendingRequest;
        if (requestCode != LOGIN_REQUEST_CODE || request == null) {
            return;
        }
        pendingRequest = null;
        if (resultCode == Activity.RESULT_OK) {
            List<String> granted = getPermissions();
            for (String permission : request.permissions) {
                if (!granted.contains(permission)) {
                    granted.add(permission);
                }
            }
            token = new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS), granted);
            setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
        } else {
            // A refused first login ends in CLOSED, where the SDK's session goes to
            // CLOSED_LOGIN_FAILED.
            setState(isOpened() ? state : SessionState.CLOSED, new FacebookOperationCanceledException("Login cancelled"));
        }
    }

    /**
     * No state is checked here. The SDK's Session throws when an already open session is opened
     * again, when new permissions are asked of a session that is not open, or while a request is
     * pending.
     */
    private void authorize(AuthorizationRequest request) {
        pendingRequest = request;
        Intent login = new Intent(LOGIN_ACTION);
        login.putExtra("permissions", request.permissions.toArray(new String[0]));
        request.activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }
}
