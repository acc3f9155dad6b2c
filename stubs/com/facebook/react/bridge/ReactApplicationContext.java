// Stand-in for React Native, the host of the bridge modules, which cannot run on a JVM: only the
// members this app calls, map- and list-backed.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactApplicationContext(Context context) {
        super(context);
    }

    /** One instance per JavaScript module class, made on first request. */
    public synchronized <T> T getJSModule(Class<T> moduleInterface) {
        Object module = jsModules.get(moduleInterface);
        if (module == null) {
            try {
                module = moduleInterface.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No JS module " + moduleInterface.getName(), e);
            }
            jsModules.put(moduleInterface, module);
        }
        return moduleInterface.cast(module);
    }
}
