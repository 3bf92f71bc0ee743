package com.zalvatro.btv11.utils

import android.util.Base64
import kotlin.text.Charsets

/**
 * URL oluşturmak için Base64 ile kodlanmış parçaları çözen yardımcı sınıf.
 */
object UrlDecoder {
    
    // Base64 ile encode edilmiş URL parçaları
    private const val PART_1 = "aHR0cHM6Ly8="
    private const val PART_2 = "djkuYnR2"
    private const val PART_3 = "Lm14Lw=="
    private const val PART_4 = "c3VwZXJidWQv"

    /** A JVM system property that, when set, points both URLs at another server (a test server). */
    const val SERVER_PROPERTY = "btv.server"
    
    /**
     * Base64 string'i decode eder; hata olursa boş string döner.
     */
    private fun decode(encoded: String): String {
        // A part that fails to decode becomes an empty string, so the joined URL silently drops
        // that part instead of throwing.
        return try {
            val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
            String(decodedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
    
    /**
     * Verilen string'i Base64 ile encode eder.
     */
    @Suppress("unused")
    fun encode(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // DEFAULT adds a trailing newline, which trim removes; inputs long enough to wrap still
        // keep inner line breaks.
        return Base64.encodeToString(bytes, Base64.DEFAULT).trim()
    }
    
    /**
     * API base URL'ini ilk üç parçadan oluşturan property.
     */
    val apiBaseUrl: String
        get() {
            System.getProperty(SERVER_PROPERTY)?.let { return it }
            val url = decode(PART_1) + decode(PART_2) + decode(PART_3)
            return url
        }
    
    /**
     * Tüm parçaların birleşmesiyle oluşan base URL.
     */
    val baseUrl: String
        get() {
            System.getProperty(SERVER_PROPERTY)?.let { return it }
            // This is apiBaseUrl followed by the fourth part; both getters decode again on every
            // access.
            val url = decode(PART_1) + decode(PART_2) + decode(PART_3) + decode(PART_4)
            return url
        }
}
