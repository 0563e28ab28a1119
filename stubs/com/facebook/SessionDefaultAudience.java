// Stand-in for the Facebook Android SDK's SessionDefaultAudience, for tests and the example only.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
