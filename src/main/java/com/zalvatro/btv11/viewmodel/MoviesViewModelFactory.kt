/*
 * Gives a ViewModelProvider a MoviesViewModel built with the given Application, and throws for any
 * requested class that a MoviesViewModel cannot be assigned to.
 */
package com.zalvatro.btv11.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory para crear MoviesViewModel con Application como dependencia
 */
class MoviesViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is also true when the request names a supertype such as ViewModel, and that request
        // still receives a MoviesViewModel.
        if (modelClass.isAssignableFrom(MoviesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MoviesViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
