/*
 * Tests that Json.parseObject refuses anything except a single JSON object. Also tests that Models
 * fills missing fields with the empty text, null, false and zero that callers rely on.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonModelsTest {
    @Test
    void textThatIsNotOneJsonObjectIsRefused() {
        // The cases cover empty text, JSON null, an array, a string, two objects, markup and
        // cut-off JSON. Each text doubles as the message naming the case that fails.
        for (String text : new String[] {"", "null", "[]", "\"text\"", "{} {}", "<html>", "{\"a\":"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(text), text);
        }
    }

    @Test
    void missingFieldsGiveTheDefaultsThatCallersRelyOn() {
        Models.AccountResponse response = Models.accountResponse(
                Json.parseObject("{\"account\":{\"username\":\"ana\",\"skin_url\":null}}"));
        assertEquals("", response.message());
        assertNull(response.product());
        assertEquals("ana", response.account().username());
        assertEquals("", response.account().skinUrl());
        assertFalse(response.account().hasGameKey());
        assertNull(response.account().nextUsernameChangeAt());

        // A null release gives no release, and a release without file_size gets a size of 0.
        assertNull(Models.manifest(Json.parseObject("{\"release\":null}")).release());
        Models.GameRelease release = Models.manifest(Json.parseObject("{\"release\":{\"version\":\"2.0\"}}")).release();
        assertEquals(0, release.fileSize());
        assertEquals("", Models.text(Map.of(), "message"));
    }
}
