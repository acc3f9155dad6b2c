package com.calletro

import android.os.Looper
import androidx.core.content.FileProvider
import com.calletro.reactnative.APReactNativeBridgePackage
import com.calletro.stubs.AndroidKeyStoreProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Security

/** Runs what waits on the main looper (RxAndroid's scheduler, LiveData, SharedPreferences). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits up to 10 s for what another thread does, running the main looper meanwhile. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
}

/**
 * Robolectric gives each test new data folders but keeps static state, and drops what is left on
 * the main looper at the end of a test: an RxJava observeOn whose drain was dropped never drains
 * again. So each test starts with FileProvider's cached roots forgotten and ends with the looper run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After
    fun drainMainLooper() = idle()
}

fun installKeystore() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
}

/** Does the React Native host's part: the package's modules, by name, initialized. */
fun reactModules(context: ReactApplicationContext = ReactApplicationContext(RuntimeEnvironment.getApplication())): Map<String, NativeModule> =
    APReactNativeBridgePackage().createNativeModules(context).associateBy { it.name }.onEach { it.value.initialize() }

fun jsMap(vararg pairs: Pair<String, Any?>) = JavaOnlyMap().apply {
    for ((key, value) in pairs) when (value) {
        null -> putNull(key)
        is String -> putString(key, value)
        is Number -> putDouble(key, value.toDouble())
        is Boolean -> putBoolean(key, value)
        is JavaOnlyMap -> putMap(key, value)
        is JavaOnlyArray -> putArray(key, value)
    }
}

fun jsArray(vararg values: Any) = JavaOnlyArray().apply {
    for (value in values) when (value) {
        is String -> pushString(value)
        is Number -> pushDouble(value.toDouble())
        is JavaOnlyMap -> pushMap(value)
    }
}
