/*
 * Checks that md5 returns lowercase hex and that parseDigest splits a Digest challenge into keys
 * and values.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The digest rules that the token request's HTTP Digest answer rests on. */
public class DigestUtilTest {

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        // These are the standard MD5 digests of "" and "abc".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DigestUtil.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.md5("abc"));
    }

    @Test
    public void digestChallengeIsSplitIntoKeysAndQuotedValues() {
        Map<String, String> map = DigestUtil.parseDigest(Arrays.asList(
                "Digest realm=\"jx\", nonce=\"abc\", qop=\"auth\", stale"));
        // Values keep their surrounding quotes.
        assertEquals("\"jx\"", map.get("realm"));
        assertEquals("\"abc\"", map.get("nonce"));
        assertEquals("\"auth\"", map.get("qop"));
        // A bare token such as stale maps to the empty string.
        assertEquals("", map.get("stale"));
        // A null header list gives null, not an empty map.
        assertNull(DigestUtil.parseDigest(null));
    }
}
