/*
 * Converts JSON text to string-keyed maps and back through one shared Jackson ObjectMapper. Every
 * Jackson failure is wrapped in an IllegalArgumentException. parseObject fails on text that holds
 * more than one value, because trailing tokens are enabled as failures, and it separately refuses
 * the JSON literal null.
 */
package com.weldanix.launcher;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads and writes the services' JSON objects as plain maps. Anything that is not exactly one JSON
 * object is an IllegalArgumentException, which the callers catch.
 */
final class Json {
    /**
     * FAIL_ON_TRAILING_TOKENS makes "{} {}" fail instead of quietly returning only the first
     * object.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private static final TypeReference<Map<String, Object>> OBJECT = new TypeReference<>() {
    };

    private Json() {
    }

    static Map<String, Object> parseObject(String text) {
        try {
            // Null text becomes "", which Jackson refuses as having no content, so the caller gets
            // the same IllegalArgumentException as for bad text.
            Map<String, Object> value = MAPPER.readValue(text == null ? "" : text, OBJECT);
            // The literal null parses to a null map rather than failing, so it has to be refused
            // here.
            if (value == null) {
                throw new IllegalArgumentException("The JSON text is not an object.");
            }
            return value;
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("The JSON text is not an object.", exception);
        }
    }

    static String write(Map<String, ?> value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("The value cannot be written as JSON.", exception);
        }
    }
}
