/*
 * Tests the passport manager's membership-access checks against the stub server, which answers for
 * each email with a status and start and end times. checkAccess asks the membership service and,
 * on success, stores the request time in settings; isAccessExpired reports whether a fresh check
 * is due. A day after that time, after logoff, or after a failed request, access counts as expired
 * again.
 */
package com.calravel.pra.pbs.passport;

import com.calravel.App;
import com.calravel.AppTestBase;
import com.calravel.commons.connection.http.Httpx;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;

public class PbsPassportManagerImplTest extends AppTestBase {

    /**
     * The membership service's host; the network test maps it to a closed local port.
     */
    private static final String MVAULT = "https://mvault.services.pbs.org";

    /**
     * Start and end bounds lying on either side of the current time, so a membership with these
     * bounds is current.
     */
    private static final String PAST = "2000-01-01T00:00:00Z", FUTURE = "2099-12-31T00:00:00Z";

    @Test
    public void activeMemberCheckExpiresAfterADayAndLogoff() throws IOException {
        server.setMembership("active@example.com", "On", PAST, FUTURE);
        PbsPassportManager cove = app.pbsCove();
        assertTrue(cove.isPassportEnabled());
        cove.login("active@example.com");
        // Right after login no check has been made, so access counts as expired until checkAccess
        // succeeds.
        assertTrue(cove.isAccessExpired());
        assertTrue(cove.checkAccess());
        assertFalse(cove.isAccessExpired());
        // One day and one second after the last check, access is expired, and the next check
        // succeeds again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusSeconds(1));
        assertTrue(cove.isAccessExpired());
        assertTrue(cove.checkAccess());
        cove.logoff();
        assertTrue(cove.isAccessExpired());
        // After logoff, checkAccess returns false even for an active member.
        assertFalse(cove.checkAccess());
    }

    @Test
    public void lapsedOffUnknownOrMalformedIsRefusedAndKeepsEarlierTime() throws IOException {
        server.setMembership("active@example.com", "On", PAST, FUTURE);
        server.setMembership("lapsed@example.com", "On", PAST, "2001-01-01T00:00:00Z");
        server.setMembership("off@example.com", "Off", PAST, FUTURE);
        PbsPassportManager cove = app.pbsCove();
        cove.login("active@example.com");
        assertTrue(cove.checkAccess());
        // The time stored by the successful check; none of the failed checks below may overwrite
        // it.
        long time = App.getSettings().getPbsMvaultLastRequestTime();
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // A membership that ended, one with status Off, an unknown email and a malformed one are
        // each refused.
        for (String email : new String[]{"lapsed@example.com", "off@example.com", "unknown@example.com", "malformed@"}) {
            cove.login(email);
            assertFalse(email, cove.checkAccess());
            assertEquals(email, time, App.getSettings().getPbsMvaultLastRequestTime());
        }
    }

    @Test
    public void networkFailureThrows() throws IOException {
        int port;
        // Binding to port 0 yields a free port, closed at once so that connecting to it afterwards
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, String> map = Httpx.Config.GLOBAL.urlPrefixMap;
        // put returns the previous prefix, which finally restores so later tests reach the stub
        // server again.
        String root = map.put(MVAULT, "http://127.0.0.1:" + port);
        try {
            app.pbsCove().login("active@example.com");
            app.pbsCove().checkAccess();
            fail("no IOException");
        } catch (IOException expected) {
            // A failed request leaves access expired.
            assertTrue(app.pbsCove().isAccessExpired());
        } finally {
            map.put(MVAULT, root);
        }
    }
}
