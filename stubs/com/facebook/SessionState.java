// Stand-in for the Facebook Android SDK's session states, for tests and the example only.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED;

    public boolean isClosed() {
        return this == CLOSED;
    }
}
