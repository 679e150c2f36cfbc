// Stand-in for the Facebook SDK's LoginManager (the SDK can't be had here): there is no session to log out of.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
