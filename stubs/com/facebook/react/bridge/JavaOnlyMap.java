// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A bridge map kept in a LinkedHashMap; nested maps and arrays are bridge containers too. */
public class JavaOnlyMap implements WritableMap {
    /**
     * The LinkedHashMap returns keys in insertion order to keySetIterator and deepClone; React
     * Native's JavaOnlyMap keeps a HashMap, whose key order is unspecified.
     */
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalArgumentException("Not a bridge value: " + value.getClass().getName());
    }

    static Object toPlain(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    public static JavaOnlyMap deepClone(ReadableMap map) {
        JavaOnlyMap copy = new JavaOnlyMap();
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            switch (map.getType(key)) {
                case Null: copy.putNull(key); break;
                case Boolean: copy.putBoolean(key, map.getBoolean(key)); break;
                case Number: copy.putDouble(key, map.getDouble(key)); break;
                case String: copy.putString(key, map.getString(key)); break;
                case Map: copy.putMap(key, deepClone(map.getMap(key))); break;
                case Array: copy.putArray(key, JavaOnlyArray.deepClone(map.getArray(key))); break;
            }
        }
        return copy;
    }

    @Override public boolean hasKey(String name) { return backingMap.containsKey(name); }

    @Override public ReadableType getType(String name) { return typeOf(backingMap.get(name)); }

    @Override public boolean getBoolean(String name) { return (Boolean) backingMap.get(name); }

    @Override public double getDouble(String name) { return ((Number) backingMap.get(name)).doubleValue(); }

    @Override public int getInt(String name) { return ((Number) backingMap.get(name)).intValue(); }

    @Override public String getString(String name) { return (String) backingMap.get(name); }

    @Override public ReadableMap getMap(String name) { return (ReadableMap) backingMap.get(name); }

    @Override public ReadableArray getArray(String name) { return (ReadableArray) backingMap.get(name); }

    @Override public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = backingMap.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }

            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : backingMap.entrySet()) map.put(e.getKey(), toPlain(e.getValue()));
        return map;
    }

    @Override public void putNull(String key) { backingMap.put(key, null); }

    @Override public void putBoolean(String key, boolean value) { backingMap.put(key, value); }

    @Override public void putDouble(String key, double value) { backingMap.put(key, value); }

    @Override public void putInt(String key, int value) { backingMap.put(key, value); }

    @Override public void putString(String key, String value) { backingMap.put(key, value); }

    @Override public void putMap(String key, ReadableMap value) { backingMap.put(key, value); }

    @Override public void putArray(String key, ReadableArray value) { backingMap.put(key, value); }

    @Override public boolean equals(Object o) {
        return o instanceof JavaOnlyMap && backingMap.equals(((JavaOnlyMap) o).backingMap);
    }

    @Override public int hashCode() { return backingMap.hashCode(); }

    @Override public String toString() { return backingMap.toString(); }
}
