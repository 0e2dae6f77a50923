package com.cyvovo.neweastarjet.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionCheckResponseTest {

    private static VersionCheckResponse response(String message, String isFinish, String isUpdate) {
        return new VersionCheckResponse(message, "1.0.0", "0000", isFinish, "A", isUpdate);
    }

    @Test
    public void decodesMessageOrGivesNull() {
        assertEquals("새 버전 1.2", response("%EC%83%88+%EB%B2%84%EC%A0%84 1.2", "N", "N").message());
        assertNull(response("100%", "N", "N").message());
        assertNull(response(null, "N", "N").message());
    }

    @Test
    public void onlyYFlagsAreTrue() {
        assertTrue(response("", "Y", "Y").isFinish());
        assertTrue(response("", "N", "Y").isUpdate());
        assertFalse(response("", "N", "N").isFinish());
        assertFalse(response("", null, null).isFinish());
        assertFalse(response("", null, null).isUpdate());
    }
}
