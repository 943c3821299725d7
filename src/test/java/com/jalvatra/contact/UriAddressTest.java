/*
 * Checks that UriAddress picks its URI class by type, XMPP for type 5 and SIP for any other,
 * adding the sip scheme to a bare address. Equality and hash code follow type and URI, so a
 * written scheme and a bare address are equal.
 */
package com.jalvatra.contact;

import static org.junit.Assert.*;

import com.jaltelin.tunnel.service.xmpp.XmppUri;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriAddressTest {
    @Test
    public void typeFiveIsXmppAndEveryOtherTypeSip() {
        assertTrue(new UriAddress("bob@h.invalid", 5).getUri() instanceof XmppUri);
        assertTrue(new UriAddress("bob@h.invalid", 1).getUri() instanceof SipUri);
        assertEquals("sip:bob@h.invalid", new UriAddress("bob@h.invalid", 2).getUri().toString());
    }

    @Test
    public void equalWhenTypeAndUriAre() {
        UriAddress a = new UriAddress("sip:bob@h.invalid", 1);
        UriAddress b = new UriAddress("bob@h.invalid", 1);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new UriAddress("bob@h.invalid", 2));
        assertNotEquals(a, new UriAddress("al@h.invalid", 1));
    }
}
