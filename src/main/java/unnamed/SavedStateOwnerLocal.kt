package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Prefers the platform's LocalSavedStateRegistryOwner unless it is missing or deprecated.
val localSavedStateRegistryOwner: ProvidableCompositionLocal<Any?> = tryGetLocalSavedStateRegistryOwner() ?: staticCompositionLocalOf(ResetAction(11))

/**
 * Any failure here returns null and selects the fallback: a missing class or method, a failed
 * call, or a value of another type.
 */
private fun tryGetLocalSavedStateRegistryOwner(): ProvidableCompositionLocal<Any?>? = runCatching {
    val clazz = ResetAction6::class.java.classLoader!!.loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
    val method = clazz.getMethod("getLocalSavedStateRegistryOwner")

    val isDeprecated = method.getAnnotations().any { annotation ->
        annotation is kotlin.Deprecated
    }

    // A deprecated accessor is treated the same as a missing one.
    return@runCatching if (isDeprecated) null
    else (method.invoke(null) as? ProvidableCompositionLocal<Any?>)
}.getOrNull()
