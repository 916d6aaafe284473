/*
 * Stand-in for the maker's JSON package, which is not fetched here: the one member that the sink
 * calls, handing the work on to Jackson.
 */
package com.alibaba.fastjson;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The object as a JSON tree, made from its getters; its toString() is the JSON text. */
    public static Object toJSON(Object javaObject) {
        return MAPPER.valueToTree(javaObject);
    }
}
