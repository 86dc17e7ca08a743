// Stand-in for the maker's station API client.
package com.calravel.rbm;

public class RbmCredentials {

    public final String login;
    public final String password;

    public RbmCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
