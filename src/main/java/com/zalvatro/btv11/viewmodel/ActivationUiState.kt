package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.repository.ActivationStatus

/**
 * UI state for device activation
 */
data class ActivationUiState(
    val deviceId: String = "",
    val activationCode: String = "",
    val isActivated: Boolean = false,
    val isChecking: Boolean = false,
    val activationStatus: ActivationStatus? = null,
    val errorMessage: String? = null,
    val username: String? = null,
    val expirationDate: String? = null,
    val timeUntilNextCode: Int = 120,
    val isSuspended: Boolean = false,
    val suspensionMessage: String? = null,
    val userPin: String? = null  // Kullanıcının aktivasyon pin'i
)
