/*
 * Turns maps parsed by Json into immutable records for the services' answers. Missing or null text
 * reads as "", a missing nested object reads as null, and a missing boolean reads as false. Nested
 * objects are found by type, so a key whose value is not an object counts as absent.
 */
package com.weldanix.launcher;

import java.time.Instant;
import java.util.Map;

/**
 * The services' answers, read from parsed JSON objects whose names are snake_case.
 */
final class Models {
    private Models() {
    }

    /**
     * nextUsernameChangeAt is null when the answer gives no time. skinUrl is "" when the answer
     * has no skin address.
     */
    record AccountInfo(String username, String email, boolean hasGameKey, boolean canChangeUsername,
                       Instant nextUsernameChangeAt, String skinUrl) {
    }

    record AuthenticationResponse(String accessToken, String refreshToken, AccountInfo account) {
    }

    /**
     * Unlike the text fields, product stays null when absent, so an absent product can be told
     * apart from an empty one.
     */
    record AccountResponse(String message, String product, AccountInfo account) {
    }

    /** fileSize is 0 or less when the release gives no size. */
    record GameRelease(String version, String sha256, long fileSize, String jarUrl) {
    }

    /** release is null when no release is published. */
    record LauncherManifest(GameRelease release) {
    }

    record TicketResponse(String ticket) {
    }

    /** A missing or null value reads as "", so callers can call isBlank on it. */
    static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Values that are not strings are turned into text, so a JSON number 5 reads as "5".
        return value == null ? "" : String.valueOf(value);
    }

    static AuthenticationResponse authentication(Map<String, Object> map) {
        return new AuthenticationResponse(text(map, "access_token"), text(map, "refresh_token"),
                account(object(map, "account")));
    }

    static AccountResponse accountResponse(Map<String, Object> map) {
        Object product = map.get("product");
        return new AccountResponse(text(map, "message"), product == null ? null : String.valueOf(product),
                account(object(map, "account")));
    }

    static LauncherManifest manifest(Map<String, Object> map) {
        // A release that is missing, null or not an object gives a manifest with no release.
        Map<String, Object> release = object(map, "release");
        if (release == null) {
            return new LauncherManifest(null);
        }
        // Any JSON number is accepted and cut to a long, so 12.7 becomes 12. A missing or
        // non-numeric size becomes 0.
        long fileSize = release.get("file_size") instanceof Number number ? number.longValue() : 0;
        return new LauncherManifest(new GameRelease(text(release, "version"), text(release, "sha256"),
                fileSize, text(release, "jar_url")));
    }

    static TicketResponse ticket(Map<String, Object> map) {
        return new TicketResponse(text(map, "ticket"));
    }

    private static AccountInfo account(Map<String, Object> map) {
        // object() returns null when the account is absent, so the response's account is null too.
        if (map == null) {
            return null;
        }
        String nextChange = text(map, "next_username_change_at");
        // Only a JSON true counts as true; the string "true" or a missing key gives false. A
        // non-blank change time that is not ISO-8601 makes Instant.parse throw
        // DateTimeParseException.
        return new AccountInfo(text(map, "username"), text(map, "email"),
                Boolean.TRUE.equals(map.get("has_game_key")),
                Boolean.TRUE.equals(map.get("can_change_username")),
                nextChange.isBlank() ? null : Instant.parse(nextChange),
                text(map, "skin_url"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> map, String key) {
        // The cast is unchecked: the value's keys and values are not checked here. An absent key
        // or a value that is not a Map gives null.
        return map.get(key) instanceof Map<?, ?> value ? (Map<String, Object>) value : null;
    }
}
