package unnamed

import android.content.Context

/**
 * Failed PIN attempts per section, kept in the app's preferences. The fifth failure locks the
 * section for five minutes; a lock that has run out clears the count it was set for.
 */
object PinAttemptManager {
    private const val PREFS_NAME = "pin_attempts"
    private const val MAX_ATTEMPTS = 5
    private const val LOCK_MILLIS = 5 * 60 * 1000L

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getFailedAttempts(context: Context, sectionCve: String): Int {
        if (prefs(context).contains("locked_until_$sectionCve") && !isLocked(context, sectionCve)) {
            resetAttempts(context, sectionCve)
        }
        return prefs(context).getInt("attempts_$sectionCve", 0)
    }

    fun registerFailedAttempt(context: Context, sectionCve: String) {
        val attempts = getFailedAttempts(context, sectionCve) + 1
        val editor = prefs(context).edit().putInt("attempts_$sectionCve", attempts)
        if (attempts >= MAX_ATTEMPTS) {
            editor.putLong("locked_until_$sectionCve", System.currentTimeMillis() + LOCK_MILLIS)
        }
        editor.apply()
    }

    fun isLocked(context: Context, sectionCve: String): Boolean = getRemainingLockTime(context, sectionCve) > 0

    // Milliseconds left on the lock, 0 when not locked.
    fun getRemainingLockTime(context: Context, sectionCve: String): Long =
        (prefs(context).getLong("locked_until_$sectionCve", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    fun resetAttempts(context: Context, sectionCve: String) {
        prefs(context).edit().remove("attempts_$sectionCve").remove("locked_until_$sectionCve").apply()
    }
}
