// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A bridge array kept in an ArrayList; nested maps and arrays are bridge containers too. */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public static JavaOnlyArray deepClone(ReadableArray array) {
        JavaOnlyArray copy = new JavaOnlyArray();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null: copy.pushNull(); break;
                case Boolean: copy.pushBoolean(array.getBoolean(i)); break;
                case Number: copy.pushDouble(array.getDouble(i)); break;
                case String: copy.pushString(array.getString(i)); break;
                case Map: copy.pushMap(JavaOnlyMap.deepClone(array.getMap(i))); break;
                case Array: copy.pushArray(deepClone(array.getArray(i))); break;
            }
        }
        return copy;
    }

    @Override public int size() { return backingList.size(); }

    @Override public ReadableType getType(int index) { return JavaOnlyMap.typeOf(backingList.get(index)); }

    @Override public boolean getBoolean(int index) { return (Boolean) backingList.get(index); }

    @Override public double getDouble(int index) { return ((Number) backingList.get(index)).doubleValue(); }

    @Override public int getInt(int index) { return ((Number) backingList.get(index)).intValue(); }

    @Override public String getString(int index) { return (String) backingList.get(index); }

    @Override public ReadableMap getMap(int index) { return (ReadableMap) backingList.get(index); }

    @Override public ReadableArray getArray(int index) { return (ReadableArray) backingList.get(index); }

    @Override public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : backingList) list.add(JavaOnlyMap.toPlain(value));
        return list;
    }

    @Override public void pushNull() { backingList.add(null); }

    @Override public void pushBoolean(boolean value) { backingList.add(value); }

    @Override public void pushDouble(double value) { backingList.add(value); }

    @Override public void pushInt(int value) { backingList.add(value); }

    @Override public void pushString(String value) { backingList.add(value); }

    @Override public void pushMap(ReadableMap value) { backingList.add(value); }

    @Override public void pushArray(ReadableArray value) { backingList.add(value); }

    /**
     * Any JavaOnlyArray subclass with equal contents counts as equal here, including this stub's
     * ReadableNativeArray. React Native's JavaOnlyArray returns false unless both objects have
     * exactly the same class.
     */
    @Override public boolean equals(Object o) {
        return o instanceof JavaOnlyArray && backingList.equals(((JavaOnlyArray) o).backingList);
    }

    @Override public int hashCode() { return backingList.hashCode(); }

    @Override public String toString() { return backingList.toString(); }
}
