/*
 * Drives the device activation screen: it reads a device id, asks the repository for that device's
 * activation status, and maps each result into an immutable ActivationUiState exposed as a
 * StateFlow. applyStatus is the single place where status results change the state, and init, the
 * public check methods and both status polling loops all go through it. While the device is
 * inactive, it generates and sends a code, replaces it every two minutes with a per-second
 * countdown, and polls every five seconds until activated. Once active, a thirty-minute loop
 * rechecks status. All loops run in viewModelScope, are tracked by the four Job fields and are
 * cancelled in onCleared.
 */
package com.zalvatro.btv11.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv11.data.repository.ActivationRepository
import com.zalvatro.btv11.data.repository.ActivationStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.ActivationCodeGenerator
import unnamed.DeviceIdProvider

class ActivationViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ActivationRepository()

    private val _uiState = MutableStateFlow(ActivationUiState())
    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    /**
     * Each loop keeps its Job so it can be cancelled before a replacement starts and in onCleared;
     * a null field means that loop was never launched.
     */
    private var codeRefreshJob: Job? = null
    private var activationCheckJob: Job? = null
    private var countdownJob: Job? = null
    private var periodicStatusJob: Job? = null

    init {
        // The device id is stored before the first check, since every repository call reads it
        // back from the UI state.
        val androidId = DeviceIdProvider.getDeviceId(application)

        _uiState.value = _uiState.value.copy(
            deviceId = androidId
        )

        viewModelScope.launch {
            val status = repository.checkActivationStatus(_uiState.value.deviceId)
            logStatus(status)
            applyStatus(status)
        }
    }

    // Reads the fields of a status without using them.
    private fun logStatus(status: ActivationStatus) {
        status.status
        status.usuario
        status.mensaje
        status.fechaVencimiento
        status.error
    }

    suspend fun forceCheckActivationStatus() {
        val status = repository.checkActivationStatus(_uiState.value.deviceId)
        logStatus(status)
        applyStatus(status)
    }

    /**
     * Same as forceCheckActivationStatus; callers must be in a coroutine because both suspend.
     */
    suspend fun checkStatus() = forceCheckActivationStatus()

    /**
     * activationStatus is always stored first; a status string other than the four handled leaves
     * every other field unchanged.
     */
    private fun applyStatus(status: ActivationStatus) {
        _uiState.value = _uiState.value.copy(activationStatus = status)
        when (status.status) {

            "active" -> {
                // ── ACTIVO ─────────────────────────────────────────
                _uiState.value = _uiState.value.copy(
                    isActivated = true,
                    username = status.usuario,
                    expirationDate = status.fechaVencimiento,
                    isSuspended = false,
                    errorMessage = null,
                    userPin = status.pin
                )

                // Starts the thirty-minute loop (30 × 60 × 1000 = 1,800,000 ms) only when none is
                // running, so repeated active results, including those from this loop's own
                // applyStatus call, do not stack loops.
                if (periodicStatusJob?.isActive != true) {
                    periodicStatusJob?.cancel()
                    periodicStatusJob = viewModelScope.launch {
                        while (true) {
                            delay(30L * 60L * 1000L)
                            val refreshed = repository.checkActivationStatus(_uiState.value.deviceId)
                            logStatus(refreshed)
                            applyStatus(refreshed)
                        }
                    }
                }
            }

            "inactive" -> {
                _uiState.value = _uiState.value.copy(
                    isActivated = false,
                    username = null,
                    isSuspended = false,
                    errorMessage = null
                )

                // An empty code marks the first inactive result; later inactive results, such as
                // those from the five-second poll below, find a code and skip restarting the
                // loops.
                if (_uiState.value.activationCode.isEmpty()) {
                    generateAndSendCode()
                    codeRefreshJob?.cancel()
                    codeRefreshJob = viewModelScope.launch {
                        while (true) {
                            // Every 120,000 ms a new code is made, matching the 120-second
                            // countdown, but only while not activated.
                            delay(2L * 60L * 1000L)
                            if (!_uiState.value.isActivated) generateAndSendCode()
                        }
                    }
                    activationCheckJob?.cancel()
                    // Polls every five seconds and stops only once a result sets isActivated;
                    // suspended or expired results keep it polling.
                    activationCheckJob = viewModelScope.launch {
                        _uiState.value = _uiState.value.copy(isChecking = true)
                        while (true) {
                            val current = repository.checkActivationStatus(_uiState.value.deviceId)
                            applyStatus(current)
                            if (_uiState.value.isActivated) {
                                _uiState.value = _uiState.value.copy(isChecking = false)
                                break
                            }
                            delay(5_000L)
                        }
                    }
                }
            }

            "suspended", "expired" -> {
                // ── SUSPENDIDO / EXPIRADO ──────────────────────────
                val msg = status.mensaje.orEmpty().ifEmpty { "Tu cuenta ha expirado.\nContacta a tu proveedor." }
                // expirationDate is cleared and the thirty-minute recheck is stopped, so leaving
                // this state needs another check call or a poll that is still running.
                _uiState.value = _uiState.value.copy(
                    isSuspended = true,
                    isActivated = false,
                    username = status.usuario,
                    expirationDate = null,
                    suspensionMessage = msg
                )
                periodicStatusJob?.cancel()
            }
        }
    }

    private fun generateAndSendCode() {
        val newCode = ActivationCodeGenerator.generate()
        _uiState.value = _uiState.value.copy(
            activationCode = newCode,
            timeUntilNextCode = 120
        )
        // Sending runs in its own coroutine, so the new code is already in the state before the
        // repository call finishes.
        viewModelScope.launch {
            repository.sendActivationCode(_uiState.value.deviceId, newCode)
        }
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Counts 120 down to 0, emitting 121 values one second apart; cancelling the previous
            // countdown first keeps two from writing the same field.
            for (i in 120 downTo 0) {
                _uiState.value = _uiState.value.copy(timeUntilNextCode = i)
                delay(1000L)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        codeRefreshJob?.cancel()
        activationCheckJob?.cancel()
        countdownJob?.cancel()
        periodicStatusJob?.cancel()
    }
}
