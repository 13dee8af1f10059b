/*
 * Fetches home data from the repository on creation and on every later load() call. It exposes the
 * result as a read-only StateFlow of HomeUiState.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: DorrerixRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState(loading = true))
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Keeps the current data while reloading and clears any earlier error.
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            repository.getHome()
                .onSuccess { _uiState.value = HomeUiState(loading = false, data = it) }
                .onFailure {
                    // A failure replaces the whole state, so any data loaded before is dropped. A
                    // null exception message falls back to a fixed text.
                    _uiState.value = HomeUiState(loading = false, error = it.message ?: "无法连接到赞片 CMS 服务")
                }
        }
    }
}
