// Stand-in for the Facebook Android SDK's AccessTokenSource, for tests and the example only.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
