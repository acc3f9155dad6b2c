package com.calletro.reactnative.utils.obj2rn;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Gson writes JSON booleans through value(boolean), which Kotlin can't override beside
 * value(Boolean); this hands them to value(Boolean), which ReactNativeWriter overrides.
 */
public abstract class BoxedBooleanJsonWriter extends JsonWriter {
    protected BoxedBooleanJsonWriter(Writer out) {
        super(out);
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        return value(Boolean.valueOf(value));
    }
}
