// Stand-in for React Native's ViewManager: the real one needs native libraries that no JVM loads.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
