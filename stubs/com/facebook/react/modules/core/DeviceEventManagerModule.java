// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {
    /** The JavaScript side's event emitter; the stand-in keeps every emitted event in order. */
    public static class RCTDeviceEventEmitter {
        public static class Emitted {
            public final String eventName;
            public final Object data;

            Emitted(String eventName, Object data) {
                this.eventName = eventName;
                this.data = data;
            }
        }

        public final List<Emitted> emitted = new ArrayList<>();

        public synchronized void emit(String eventName, Object data) {
            emitted.add(new Emitted(eventName, data));
        }
    }
}
