// Stand-in for the Facebook Android SDK's AccessToken, for tests and the example only.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {

    final String token;
    final Date expires;
    final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
                                                            AccessTokenSource accessTokenSource, List<String> permissions) {
        // lastRefreshTime and accessTokenSource are dropped here, unlike the SDK's AccessToken,
        // which keeps them.
        return new AccessToken(accessToken, expirationTime, permissions);
    }
}
