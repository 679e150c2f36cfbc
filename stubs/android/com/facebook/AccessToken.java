// Stand-in for the Facebook SDK's AccessToken (the SDK can't be had here): holds the token string.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
