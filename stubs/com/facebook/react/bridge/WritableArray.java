// Stand-in for React Native's WritableArray, a plain list: the real one needs native libraries that
// no JVM loads.
package com.facebook.react.bridge;

public class WritableArray extends java.util.ArrayList<Object> implements ReadableArray {
  public int getInt(int index) { return ((Number) get(index)).intValue(); }

  public void pushString(String value) { add(value); }

  public void pushMap(WritableMap value) { add(value); }
}
