// Stand-in for the Facebook Android SDK's SessionLoginBehavior, for tests and the example only.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
