/*
 * Runs Facebook login and permission requests inside a short-lived activity, reaching the Facebook
 * SDK only through reflection. The static entry points launch this activity with a "type" extra
 * and turn its result bundle into calls on the caller's callbacks; checkFacebookSdkEnabled
 * separately asks the game server whether the feature is on. onCreate either opens a read session
 * with public_profile ("login") or goes to resumeLogin to ask for publish permissions. A proxy
 * implementing the SDK's status callback drives completion, finishing with RESULT_OK through
 * sendSessionResult or RESULT_CANCELED with an "error" string. The session, statusCallback,
 * permissionRequested and active fields are shared between onCreate, the callback and onDestroy.
 */
package com.galvera.Galvera.communication.facebook;

import android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraContext;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.ApiClient.HttpMethod;
import com.galvera.Galvera.communication.api.JsonResponseHandler;
import com.galvera.Galvera.settings.SettingsStore;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.BaseActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Talks to the Facebook SDK only through reflection, so the SDK stays optional.
public class FacebookLoginActivity extends BaseActivity {

    /**
     * Callback for requestPermissions: onSuccess receives the session's whole permission list as
     * it stands after the request, and onError receives an Exception wrapping the "error" string
     * from the result bundle.
     */
    public static interface PermissionsCallback {
        void onError(final Exception error);
        void onSuccess(final List<String> permissions);
    }

    /**
     * Proxy for the SDK's Session.StatusCallback, created at most once by addStatusCallback and
     * cleared by removeStatusCallback; the same instance is kept so it can be unregistered later.
     */
    private Object statusCallback;
    /**
     * Session built by this activity; once set, getActiveSession returns it instead of the SDK's
     * global active session.
     */
    private Object session;
    /**
     * accessToken, expiresAt (epoch milliseconds) and scopes (comma-joined permissions) are filled
     * only by sendSessionResult, right before they are copied into the result bundle.
     */
    private String accessToken;
    private long expiresAt;
    private String scopes;
    /**
     * Lets the status callback start resumeLogin at most once; login mode sets it true up front,
     * so an opened session there always goes straight to sendSessionResult.
     */
    boolean permissionRequested = false;
    /**
     * Cleared in onDestroy; the status callback ignores every event once it is false, so a
     * destroyed activity is never finished again.
     */
    boolean active = true;

    // ////////////////////////////////////////////////////////////////////////////////////
    // STATIC PUBLIC API
    public static boolean isSdkAvailable() {
        // Availability depends only on whether the SDK's Session class loads; findClass turns the
        // lookup errors into null.
        return findClass("com.facebook.Session") != null;
    }

    /**
     * Asks the server for the current game's facebook_sdk_enabled field; the callback gets true
     * only when the field is present and reads as true, and false for a missing field, a JSON
     * error or a failed request.
     */
    public static void checkFacebookSdkEnabled(final SdkCheckCallback callback) {
        ApiClient.request(HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", null, new JsonResponseHandler() {
            @Override
            public void onSuccess(Object o) {
                // The handler delivers the parsed body as Object; this request expects a JSON
                // object.
                JSONObject obj = (JSONObject) o;
                try {
                    callback.onResult(obj.has("facebook_sdk_enabled") && obj.getBoolean("facebook_sdk_enabled"));
                } catch (final JSONException e) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(false);
            }

            @Override
            public void onProgress(long downloaded) {
            }
        });
    }

    /**
     * Launches this activity in "login" mode; RESULT_OK passes the token, the expiry in epoch
     * milliseconds and the comma-separated scopes from sendSessionResult's bundle to
     * provider.onSuccess, and RESULT_CANCELED passes the bundle's "error" text to onError.
     */
    public static void startLogin(final LoginProvider provider) {
        Intent loginIntent = new Intent(GalveraContext.getContext(), FacebookLoginActivity.class);
        loginIntent.putExtra("type", "login");
        ActivityLauncher.launch(loginIntent, new ActivityResultListener() {
            @Override
            public void onResult(int resultCode, Intent data, Bundle bundle) {
                // Any other result code is ignored, so the provider then gets no callback at all.
                switch (resultCode) {
                case Activity.RESULT_OK:
                    provider.onSuccess(LoginProvider.Type.FACEBOOK, bundle.getString("access_token"), bundle.getLong("expires_at"), bundle.getString("scopes"));
                    break;
                case Activity.RESULT_CANCELED:
                    provider.onError(LoginProvider.Type.FACEBOOK, new Exception(bundle.getString("error")));
                    break;
                }
            }
        });
    }

    /**
     * Launches in "permissions" mode; onCreate then goes straight to resumeLogin, which asks for
     * the listed names as publish permissions, and RESULT_OK hands the session's permission array
     * back as a List.
     */
    public static void requestPermissions(String accessToken, String[] permissions, final PermissionsCallback callback) {
        Intent requestIntent = new Intent(GalveraContext.getContext(), FacebookLoginActivity.class);
        requestIntent.putExtra("type", "permissions");
        // resumeLogin reads the token back and, when there is no active session, hands it to
        // openSession.
        requestIntent.putExtra("access_token", accessToken);
        // Read back by resumeLogin to build the request and by hasRequestedPermissions to decide
        // whether every name was granted.
        requestIntent.putExtra("permissions", permissions);

        ActivityLauncher.launch(requestIntent, new ActivityResultListener() {
            @Override
            public void onResult(int resultCode, Intent data, Bundle bundle) {
                switch (resultCode) {
                case Activity.RESULT_OK:
                    callback.onSuccess(Arrays.asList(bundle.getStringArray("permissions")));
                    break;
                case Activity.RESULT_CANCELED:
                    callback.onError(new Exception(bundle.getString("error")));
                    break;
                }
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE LIBRARY BRIDGE
    private static Object invokeStaticMethod(Class<?> cls, String name, Object... args) {
        // Looks up a public static method whose parameter types equal the runtime classes of args
        // exactly, so a method declared with a supertype, interface or primitive parameter is not
        // found; any failure, including a null argument, is printed and yields null.
        Object returnValue = null;
        try {
            Class<?>[] arg_types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                arg_types[i] = args[i].getClass();
            }
            Method method = cls.getMethod(name, arg_types);
            returnValue = method.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Same exact-type lookup, made on the instance's runtime class; returns the result, or null
     * both on failure and when the method itself returns null or void. Exceptions thrown by the
     * target are unwrapped before printing.
     */
    private static Object invokeMethod(Object instance, String name, Object... args) {
        Object returnValue = null;
        try {
            Class<?>[] arg_types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                arg_types[i] = args[i].getClass();
            }
            Method method = instance.getClass().getMethod(name, arg_types);
            returnValue = method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Like invokeMethod but drops the return value and reports whether the call went through; a
     * void SDK setter gives true here, where invokeMethod would give null either way.
     */
    private static boolean tryInvokeMethod(Object instance, String name, Object... args) {
        try {
            Class<?>[] arg_types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                arg_types[i] = args[i].getClass();
            }
            Method method = instance.getClass().getMethod(name, arg_types);
            method.invoke(instance, args);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded, catching
     * NoClassDefFoundError as well as the checked exception.
     */
    private static Class<?> findClass(String name) {
        Class<?> found = null;
        try {
            found = Class.forName(name);
        } catch (NoClassDefFoundError e) {
        } catch (ClassNotFoundException e) {
        }
        return found;
    }

    /**
     * Resolves an enum constant through its static valueOf(String); for example
     * ("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK") yields that constant, and a
     * missing class or constant yields null.
     */
    private static Object invokeValueOf(String className, String text) {
        Object result = null;
        try {
            Class<?> cls = Class.forName(className);
            result = invokeStaticMethod(cls, "valueOf", text);
        } catch (NoClassDefFoundError e) {
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * Cancellation is recognised by an instance check against the SDK's cancel exception class; a
     * null exception or a missing class gives false.
     */
    private static boolean isOperationCanceled(Exception exception) {
        Class<?> operationCanceled = findClass("com.facebook.FacebookOperationCanceledException");
        if (operationCanceled != null) {
            return operationCanceled.isInstance(exception);
        }
        return false;
    }

    /**
     * Builds a session for this context with the resolved app id and caches it in session, so
     * later getActiveSession calls return it. A missing builder class, a null app id
     * (tryInvokeMethod fails on it) or a failed build gives null.
     */
    private Object createSession() {
        Object createdSession = null;
        Class<?> sessionBuilder = findClass("com.facebook.Session$Builder");
        Object builder = null;
        try {
            Constructor<?> c = sessionBuilder.getConstructor(Context.class);
            builder = c.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (builder != null && tryInvokeMethod(builder, "setApplicationId", getAppId())) {
            Object newSession = invokeMethod(builder, "build");
            if (newSession != null) {
                createdSession = this.session = newSession;
            }
        }
        return createdSession;
    }

    /**
     * Wraps a raw token string in an SDK AccessToken, passing null for both Date parameters and
     * the List and WEB_VIEW as the source. The method is looked up with explicit types because
     * null arguments cannot supply classes to invokeMethod's lookup.
     */
    private static Object createAccessToken(String accessToken) {
        Object token = null;
        try {
            Class<?> tokenClass = findClass("com.facebook.AccessToken");
            Method method = tokenClass.getMethod("createFromExistingAccessToken", String.class, Date.class, Date.class,
                                                 findClass("com.facebook.AccessTokenSource"), List.class);
            token = method.invoke(null, accessToken, null, null, invokeValueOf("com.facebook.AccessTokenSource", "WEB_VIEW"), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Prefers the session cached by this activity; otherwise calls the SDK's static
     * Session.getActiveSession, giving null if the SDK is absent or the call fails.
     */
    private Object getActiveSession() {
        if (this.session != null) {
            return this.session;
        }
        Object defaultSession = null;
        Class<?> sessionClass = findClass("com.facebook.Session");
        if (sessionClass != null) {
            try {
                Method getActiveSession = sessionClass.getMethod("getActiveSession");
                defaultSession = getActiveSession.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultSession;
    }

    /**
     * A missing session counts as closed; otherwise the session's state object is asked isClosed.
     * If reflection fails on an existing session, the result is false.
     */
    private boolean isSessionClosed() {
        final Object activeSession = this.getActiveSession();
        boolean isClosed = false;
        if (activeSession == null) {
            isClosed = true;
        } else {
            try {
                Method getState = activeSession.getClass().getMethod("getState");
                Object state = getState.invoke(activeSession);
                Method isClosedMethod = state.getClass().getMethod("isClosed");
                Object payload = isClosedMethod.invoke(state);
                if (payload != null && payload instanceof Boolean) {
                    return (Boolean) payload;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isClosed;
    }

    /**
     * A missing session, a non-Boolean result or failed reflection all read as not opened.
     */
    private boolean isSessionOpened() {
        final Object activeSession = this.getActiveSession();
        boolean isOpened = false;
        if (activeSession == null) {
            isOpened = false;
        } else {
            try {
                Method isOpenedMethod = activeSession.getClass().getMethod("isOpened");
                Object payload = isOpenedMethod.invoke(activeSession);
                if (payload != null && payload instanceof Boolean) {
                    return (Boolean) payload;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOpened;
    }

    /**
     * Builds a fresh session, caches it, registers the status callback on it and opens it with an
     * AccessToken made from the string. State changes after open reach the callback; the return
     * value is the session, or null if building or opening threw.
     */
    private Object openSession(String accessToken) {
        Object session = null;

        try {
            final Class<?> sessionBuilder = findClass("com.facebook.Session$Builder");
            Object builder = null;
            try {
                Constructor<?> c = sessionBuilder.getConstructor(Context.class);
                builder = c.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (builder != null && tryInvokeMethod(builder, "setApplicationId", getAppId())) {
                Object open = invokeMethod(builder, "build");
                this.session = open;
                // Must follow the assignment above, because addStatusCallback registers on
                // whatever getActiveSession returns, which is now the new session.
                addStatusCallback();
                Object token = createAccessToken(accessToken);
                // Parameter types are given explicitly because the callback argument passed below
                // is null.
                Method openMethod = findClass("com.facebook.Session").getMethod("open", findClass("com.facebook.AccessToken"), findClass("com.facebook.Session$StatusCallback"));
                // No per-call callback is passed; the one added above receives the updates.
                openMethod.invoke(open, token, null);
                session = open;
            }
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            session = null;
        } catch (Exception e) {
            e.printStackTrace();
            session = null;
        }
        return session;
    }

    /**
     * Creates a Session.OpenRequest bound to this activity for onCreate to configure before
     * openForRead; null if the class or constructor is missing.
     */
    private Object createOpenRequest() {
        Object result = null;
        Class<?> openRequest = findClass("com.facebook.Session$OpenRequest");
        if (openRequest != null) {
            try {
                Constructor<?> c = openRequest.getConstructor(Activity.class);
                result = c.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Wraps the requested names in a Session.NewPermissionsRequest for this activity; null if the
     * SDK class or its (Activity, List) constructor is missing.
     */
    private Object newPermissionsRequest(String[] permissions) {
        Object result = null;
        Class<?> newPermissionsRequest = findClass("com.facebook.Session$NewPermissionsRequest");
        if (newPermissionsRequest != null) {
            List<String> publishPermissions = Arrays.asList(permissions);
            try {
                Constructor<?> c = newPermissionsRequest.getConstructor(Activity.class, List.class);
                result = c.newInstance(this, publishPermissions);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Replaces the request's permission list with just public_profile; false when the setter is
     * missing or throws, which makes the login flow fail.
     */
    private static boolean setPublicProfilePermission(Object instance) {
        boolean returnValue = true;
        try {
            Method setPermissions = instance.getClass().getMethod("setPermissions", List.class);
            setPermissions.invoke(instance, Arrays.asList("public_profile"));
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * True only when the launch intent carries a "permissions" array and each entry appears in the
     * session's getPermissions list; requested ["x","y"] against granted ["x"] gives false, and a
     * missing extra also gives false.
     */
    private boolean hasRequestedPermissions(Object session) {
        Intent intent = getIntent();
        String[] requested = intent.getStringArrayExtra("permissions");
        if (requested != null) {
            List<?> succeeded = (List<?>) invokeMethod(session, "getPermissions");
            for (String permission : requested) {
                if (succeeded.indexOf(permission) == -1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the proxy callback once and registers it on the active session; when a callback
     * already exists it returns true without registering again. Returns false if the SDK interface
     * is missing or addCallback fails, for instance with no session.
     */
    private boolean addStatusCallback() {
        Object activeSession = this.getActiveSession();
        if (this.statusCallback != null) {
            return true;
        }

        Class<?> statusCallbackClass = findClass("com.facebook.Session$StatusCallback");
        Object statusCallback = null;
        if (statusCallbackClass == null) {
            statusCallback = null;
        } else {
            // A dynamic proxy implements the SDK interface without compiling against it; only
            // invocations of "call", with arguments (session, state, exception), are acted on, and
            // every invocation returns null.
            statusCallback = this.statusCallback = Proxy.newProxyInstance(statusCallbackClass.getClassLoader(),
                                                                          new Class<?>[] { statusCallbackClass, },
                                                                          new InvocationHandler() {
                @SuppressWarnings("unused")
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equalsIgnoreCase("call")) {
                        final Object session = args[0];
                        final Object state = args[1];
                        final Exception exception = (Exception) args[2];
                        // Events arriving after onDestroy are dropped.
                        if (FacebookLoginActivity.this.active) {
                            // Checked before the general error branch so the caller gets the fixed
                            // "User cancelled" message instead of the exception text.
                            if (isOperationCanceled(exception)) {
                                Bundle errorReceived = new Bundle();
                                errorReceived.putString("error", "User cancelled");
                                FacebookLoginActivity.this.finishWithResult(Activity.RESULT_CANCELED, errorReceived);
                            } else if (exception != null) {
                                Bundle errorReceived = new Bundle();
                                errorReceived.putString("error", exception.toString());
                                FacebookLoginActivity.this.finishWithResult(Activity.RESULT_CANCELED, errorReceived);
                            } else {
                                // The state is an enum, so name() gives its constant name for the
                                // comparison below.
                                String stateName = (String) invokeMethod(state, "name");
                                if (stateName == null) {
                                    Bundle errorReceived = new Bundle();
                                    errorReceived.putString("error", "Could not read session state");
                                    FacebookLoginActivity.this.finishWithResult(Activity.RESULT_CANCELED, errorReceived);
                                } else if (stateName.equalsIgnoreCase("OPENED") || stateName.equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
                                    // In permissions mode, the first opened event lacking any
                                    // requested permission triggers one publish-permission
                                    // request; any later opened event, and every one in login
                                    // mode, returns whatever the session then holds.
                                    if (!FacebookLoginActivity.this.hasRequestedPermissions(session) && !FacebookLoginActivity.this.permissionRequested) {
                                        // Set before resumeLogin so the callback fired by that
                                        // request cannot start another one.
                                        FacebookLoginActivity.this.permissionRequested = true;
                                        FacebookLoginActivity.this.resumeLogin();
                                    } else {
                                        FacebookLoginActivity.this.sendSessionResult();
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }
            });
        }

        boolean didInvoke;
        try {
            // The parameter type is named explicitly because the proxy's runtime class is a
            // generated class rather than the interface, so a getClass-based lookup would not
            // match addCallback.
            Method m = activeSession.getClass().getMethod("addCallback", findClass("com.facebook.Session$StatusCallback"));
            m.invoke(activeSession, statusCallback);
            didInvoke = true;
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            didInvoke = false;
        } catch (Exception e) {
            e.printStackTrace();
            didInvoke = false;
        }
        return didInvoke;
    }

    /**
     * Unregisters the proxy from whichever session getActiveSession returns and clears the field;
     * if that throws, for example with no session, the field keeps its value and false is
     * returned.
     */
    private boolean removeStatusCallback() {
        boolean result = true;

        final Object activeSession = this.getActiveSession();
        try {
            Method removeCallback = activeSession.getClass().getMethod("removeCallback", findClass("com.facebook.Session$StatusCallback"));
            removeCallback.invoke(activeSession, this.statusCallback);
            this.statusCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Reads the com.facebook.sdk.ApplicationId meta-data from this package's manifest; a
     * NullPointerException from an absent meta-data bundle is caught and gives null.
     */
    private String getAppIdFromManifest() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int getStaticIntField(Class<?> cls, String fieldName) {
        // -1 marks a field that is missing or unreadable, and getAppId checks for exactly that
        // value.
        int constant = -1;
        try {
            Field field = cls.getField(fieldName);
            if (field != null) {
                constant = field.getInt(null);
            }
        }  catch (Exception e) {
        }
        return constant;
    }

    private String getAppId() {
        // Resolution order is the stored setting kGalveraFacebookAppId, then the string resource
        // whose id the app_id field holds, then manifest meta-data; the first non-null wins, and
        // null means none was found.
        String appId = SettingsStore.getString("kGalveraFacebookAppId");
        if (appId == null) {
            // R is imported as android.R, so the field is looked up on that string class.
            int id = getStaticIntField(R.string.class, "app_id");
            if (id == -1) {
                appId = null;
            } else {
                appId = getResources().getString(id);
            }
        }
        if (appId == null) {
            appId = getAppIdFromManifest();
        }
        return appId;
    }

    /**
     * Dispatches on the "type" extra, which both static launchers set and which is dereferenced
     * directly: "login" opens a read session, and any other value goes to resumeLogin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent.getStringExtra("type").equals("login")) {
            // Login mode never requests extra permissions, so the status callback goes straight to
            // sendSessionResult once the session opens.
            permissionRequested = true;
            boolean failedToOpenSession = false;
            // A closed or missing session is replaced by a freshly built one; if that works the
            // condition is false and control falls to the open check below, which then opens the
            // new session.
            if (isSessionClosed() && createSession() == null) {
                final Bundle errorOccurred = new Bundle();
                errorOccurred.putString("error", "Could not construct new active session");
                finishWithResult(Activity.RESULT_CANCELED, errorOccurred);
            } else if (!isSessionOpened()) {
                // Registered before openForRead so the state changes that opening produces reach
                // this activity.
                addStatusCallback();
                Object request = createOpenRequest();
                if (request == null) {
                    failedToOpenSession = true;
                } else {
                    // Each step must succeed in turn: audience FRIENDS, login behaviour
                    // SSO_WITH_FALLBACK, the public_profile permission, then openForRead on the
                    // active session; the first failure sets the flag and skips the rest.
                    Object option = invokeValueOf("com.facebook.SessionDefaultAudience", "FRIENDS");
                    if (option == null) {
                        failedToOpenSession = true;
                    } else if (!tryInvokeMethod(request, "setDefaultAudience", option)) {
                        failedToOpenSession = true;
                    } else {
                        option = invokeValueOf("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK");
                        if (option == null) {
                            failedToOpenSession = true;
                        } else if (!tryInvokeMethod(request, "setLoginBehavior", option)) {
                            failedToOpenSession = true;
                        } else if (!setPublicProfilePermission(request)) {
                            failedToOpenSession = true;
                        } else {
                            final Object session = getActiveSession();
                            if (session == null) {
                                failedToOpenSession = true;
                            } else {
                                // openForRead only starts the SDK login; its outcome arrives later
                                // through onActivityResult and the status callback.
                                if (!tryInvokeMethod(session, "openForRead", request)) {
                                    failedToOpenSession = true;
                                }
                            }
                        }
                    }
                }

                // Only setup failures finish the activity here; after a successful start it stays
                // open until the callback finishes it.
                if (failedToOpenSession) {
                    final Bundle errorOccurred = new Bundle();
                    errorOccurred.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, errorOccurred);
                }
            } else {
                // An already opened session is returned at once, without registering any callback.
                sendSessionResult();
            }
        } else {
            resumeLogin();
        }
    }

    /**
     * Asks for the intent's permissions as publish permissions: with no session it opens one from
     * the passed access token, otherwise it registers the callback and asks the existing session.
     * If the request object cannot be built, no result is sent from here.
     */
    final void resumeLogin() {
        Intent intent = getIntent();
        String accessToken = intent.getStringExtra("access_token");
        String[] requestPermissions = intent.getStringArrayExtra("permissions");
        final Object newPermissionsRequest = newPermissionsRequest(requestPermissions);
        if (newPermissionsRequest != null) {
            final Object session = this.getActiveSession();
            if (session == null) {
                // When the callback then sees the opened session without the permissions, it calls
                // resumeLogin again, and since the session now exists the branch below requests
                // them.
                this.openSession(accessToken);
            } else {
                this.addStatusCallback();
                tryInvokeMethod(session, "requestNewPublishPermissions", newPermissionsRequest);
            }
        }
    }

    /**
     * Reads the token, expiry and permissions from the active session and finishes with RESULT_OK;
     * the bundle carries a comma-joined "scopes" string for login callers and a "permissions"
     * array for permission callers, so ["a","b"] becomes scopes "a,b".
     */
    final void sendSessionResult() {
        final Object activeSession = getActiveSession();
        accessToken = (String) invokeMethod(activeSession, "getAccessToken");
        // Date.getTime gives epoch milliseconds, the unit startLogin passes on as expires_at.
        expiresAt = ((Date) invokeMethod(activeSession, "getExpirationDate")).getTime();
        scopes = TextUtils.join(",", (List<?>) invokeMethod(activeSession, "getPermissions"));
        Bundle result = new Bundle();
        result.putString("access_token", accessToken);
        result.putLong("expires_at", expiresAt);
        result.putString("scopes", scopes);
        List<?> permissions = (List<?>) invokeMethod(activeSession, "getPermissions");
        result.putStringArray("permissions", permissions.toArray(new String[0]));
        finishWithResult(Activity.RESULT_OK, result);
    }

    /**
     * Unregisters the proxy so the session no longer holds it, and clears active so any callback
     * still delivered is ignored.
     */
    @Override
    protected void onDestroy() {
        this.removeStatusCallback();
        this.active = false;
        super.onDestroy();
    }

    /**
     * Hands this activity's result to the active session's onActivityResult; the incoming
     * requestCode is ignored and the fixed code below is passed instead, so the session sees its
     * own login code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Method m;
        try {
            // Forwards to the active session: the one this activity built, else the SDK's global one.
            m = findClass("com.facebook.Session").getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            // 64206 is the request code the Facebook SDK uses for its login activity
            m.invoke(getActiveSession(), this, 64206, resultCode, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        }
    }
}
