/*
 * Replacement for the maker's own utility library, which is not served anywhere: written from
 * this project's callers, with only the members they call.
 */
package com.seltarex.core.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class DataMapUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads the JSON text into the given class with Jackson; malformed text throws an IOException
     * kind.
     */
    public static <T> T convertJsonToObject(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
