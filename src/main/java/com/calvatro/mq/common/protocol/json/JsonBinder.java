/*
 * Shared Jackson wrapper that turns objects into JSON text and back, rethrowing every Jackson
 * failure as an unchecked IllegalArgumentException.
 */
package com.calvatro.mq.common.protocol.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonBinder {
    /**
     * One instance is built at class load and handed to all callers; an ObjectMapper is
     * thread-safe once configured, so configuration belongs only in the constructor.
     */
    private static final JsonBinder NON_EMPTY_BINDER = new JsonBinder();
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonBinder() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Lets fromJson read JSON that has fields the target class lacks, instead of failing.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Leaves null and empty fields out of the JSON it writes.
     */
    public static JsonBinder getNonEmptyBinder() {
        return NON_EMPTY_BINDER;
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
