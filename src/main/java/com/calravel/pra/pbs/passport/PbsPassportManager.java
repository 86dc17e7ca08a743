package com.calravel.pra.pbs.passport;

import java.io.IOException;

/**
 * PBS Passport membership: the stored login and the MVault access check.
 */
public interface PbsPassportManager {

    boolean isPassportEnabled();

    String getUserEmail();

    boolean isUserAuthorized();

    void login(String email);

    void logoff();

    boolean isAccessExpired();

    boolean checkAccess() throws IOException;
}
