/*
 * Writes interop values with their JSON serializers, reads them back, and checks that
 * deserializers wrap every bad input in SerializationException. A success Result is written as
 * {"value":...} and a failure as {"error":{"message":...}}. An Optional is written as
 * {"value":...} when present and {} when empty, which is the shape the getdeeplinkurl route
 * answers with.
 */
package com.elravo.gobandroid.plugins.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest {
    @Test
    public void resultAndOptionalAreWrittenAndReadBack() throws Exception {
        ResultJsonSerializer<Object, Error> writer = new ResultJsonSerializer<>(new NullJsonSerializer());
        ResultJsonDeserializer<Object, Error> reader = new ResultJsonDeserializer<>(new NullJsonDeserializer());

        JSONObject success = writer.toJsonObject(Result.success(null));
        assertEquals("{\"value\":null}", success.toString());
        // Re-parsing from text makes the reader see only what survives serialization.
        assertTrue(reader.fromJsonObject(new JSONObject(success.toString())).isSuccess());

        JSONObject failure = writer.toJsonObject(Result.failure(new Error("no video")));
        assertEquals("{\"error\":{\"message\":\"no video\"}}", failure.toString());
        Result<Object, Error> read = reader.fromJsonObject(new JSONObject(failure.toString()));
        assertFalse(read.isSuccess());
        assertEquals("no video", read.getError().getMessage());

        OptionalJsonSerializer<StringBox> optional = new OptionalJsonSerializer<>(new StringBoxJsonSerializer());
        JSONObject present = optional.toJsonObject(Optional.of(new StringBox("game://a")));
        assertEquals("game://a", new StringBoxJsonDeserializer().fromJsonObject(present.getJSONObject("value")).getValue());
        assertEquals("{}", optional.toJsonObject(Optional.<StringBox>empty()).toString());
    }

    @Test
    public void deserializersRefuseNullMissingKeysAndWrongTypes() throws Exception {
        JsonDeserializer<?>[] readers = {new NumberBoxJsonDeserializer(), new StringBoxJsonDeserializer(),
                new ResultJsonDeserializer<Object, Error>(new NullJsonDeserializer())};
        // Every deserializer must refuse both a null object and an object without its expected
        // key.
        for (JsonDeserializer<?> reader : readers) {
            assertRefused(reader, null, null);
            assertRefused(reader, new JSONObject("{\"other\":1}"), null);
        }
        // A value of the wrong type, or an error with no message, is refused with the
        // JSONException kept as the cause.
        assertRefused(new NumberBoxJsonDeserializer(), new JSONObject("{\"value\":\"three\"}"), org.json.JSONException.class);
        assertRefused(new ResultJsonDeserializer<Object, Error>(new NullJsonDeserializer()), new JSONObject("{\"error\":{}}"), org.json.JSONException.class);
    }

    /**
     * A null cause accepts any cause. If nothing is thrown, fail raises an AssertionError, which
     * the catch does not take because it is not a SerializationException.
     */
    private static void assertRefused(JsonDeserializer<?> reader, JSONObject json, Class<?> cause) {
        try {
            reader.fromJsonObject(json);
            fail(reader.getClass().getSimpleName() + " took " + json);
        } catch (SerializationException e) {
            if (cause != null) {
                assertTrue(cause.isInstance(e.getCause()));
            }
        }
    }
}
