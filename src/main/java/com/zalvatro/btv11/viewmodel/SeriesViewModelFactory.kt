/*
 * Lets a ViewModelProvider build SeriesViewModel with the Application it needs; a request for any
 * other class throws IllegalArgumentException.
 */
package com.zalvatro.btv11.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SeriesViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SeriesViewModel::class.java)) {
            // The check above makes this cast hold.
            @Suppress("UNCHECKED_CAST")
            return SeriesViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
