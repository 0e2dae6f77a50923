/*
 * Checks that VersionCheckResponse.message() returns null, rather than throwing, for a malformed
 * message such as "100%".
 */
package com.cyvovo.neweastarjet.network.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VersionCheckResponseTest {

    @Test
    public void malformedMessageGivesNull() {
        assertNull(new VersionCheckResponse("100%", "1.0.0", "0000", "Y", "A", "N").message());
    }
}
