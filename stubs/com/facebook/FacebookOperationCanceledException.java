// Stand-in for the Facebook Android SDK's cancel exception, for tests and the example only.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
