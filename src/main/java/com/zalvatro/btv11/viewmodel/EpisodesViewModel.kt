/*
 * Fetches a series' episodes by sending an AES-encrypted JSON request, decrypting the reply and
 * grouping the episodes into sorted seasons. loadEpisodes is the only writer of the state. Each
 * call first publishes a loading snapshot, then either the seasons or an error message.
 */
package com.zalvatro.btv11.viewmodel

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zalvatro.btv11.data.api.RetrofitInstance
import com.zalvatro.btv11.data.models.EpisodesResponse
import com.zalvatro.btv11.data.models.Season
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class EpisodesViewModel : ViewModel() {
    private val _state = MutableStateFlow(EpisodesUiState())
    val state: StateFlow<EpisodesUiState> = _state.asStateFlow()

    /**
     * Runs on Dispatchers.IO. Repeated calls start independent coroutines, so the last one to
     * finish sets the final state.
     */
    fun loadEpisodes(cveSerie: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Replaces the whole state, which also clears seasons and any error from an earlier
            // load.
            _state.value = EpisodesUiState(isLoading = true)
            try {
                val reqObj = mapOf("cve_serie" to cveSerie)
                val reqJson = Gson().toJson(reqObj)
                
                // AES-256 Encryption Setup
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // Key and IV are the UTF-8 bytes of fixed strings, and the same pair is used both
                // to encrypt and to decrypt.
                val keySpec = SecretKeySpec("YOUR_AES_KEY_PLACEHOLDER_32BYTES".toByteArray(), "AES")
                val ivSpec = IvParameterSpec("IV_PLACEHOLDER16".toByteArray())
                
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
                val encryptedBytes = cipher.doFinal(reqJson.toByteArray())
                // NO_WRAP keeps the ciphertext on one line so it fits in a single JSON string
                // value.
                val payload = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
                
                val reqBody = JSONObject().apply {
                    put("payload", payload)
                }.toString().toRequestBody("application/json".toMediaType())
                
                val res = RetrofitInstance.api.getEpisodes(reqBody)
                
                // doFinal left the cipher finished in encrypt mode, so it must be re-initialised
                // to decrypt. A wrong key or a corrupt payload makes doFinal throw into the catch
                // block.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                val encBytes = Base64.decode(res.payload, Base64.DEFAULT)
                val decBytes = cipher.doFinal(encBytes)
                val decJson = String(decBytes)
                
                val parsed = Gson().fromJson(decJson, EpisodesResponse::class.java)
                
                // For example, episodes (temporada 2, capitulo 3), (1, 1) and (2, 1) become season
                // 1 with [1] and season 2 with [1, 3]. Empty data gives no seasons.
                val seasons = parsed.data
                    .groupBy { it.temporada }
                    .map { (temporada, episodios) ->
                        Season(temporada, episodios.sortedBy { it.capitulo })
                    }.sortedBy { it.numero }
                
                withContext(Dispatchers.Main) {
                    _state.value = EpisodesUiState(isLoading = false, seasons = seasons)
                }
            } catch (e: Exception) {
                // Network, crypto and parsing failures all end here, and a null message falls back
                // to the fixed text.
                withContext(Dispatchers.Main) {
                    _state.value = EpisodesUiState(
                        isLoading = false,
                        error = e.message ?: "Error al cargar episodios."
                    )
                }
            }
        }
    }
}
