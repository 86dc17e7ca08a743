// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

public class RegistrationConfig {

    public final boolean skippable;
    public final boolean googleSignIn;

    public RegistrationConfig(boolean skippable, boolean googleSignIn) {
        this.skippable = skippable;
        this.googleSignIn = googleSignIn;
    }
}
