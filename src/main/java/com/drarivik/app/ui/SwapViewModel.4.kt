package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.SwapGeoAndCurrency
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.network.SwapSocketManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SwapPrefs(application)
    val api = SwapApiClient()
    private val socketManager = SwapSocketManager()

    private val _state = MutableStateFlow(SwapUiState())
    val state: StateFlow<SwapUiState> = _state

    fun sendOtp(phone: String, purpose: String = "LOGIN", onResult: (String) -> Unit) {
        viewModelScope.launch {
            val res = api.sendOtp(phone, purpose)
            onResult(res.getOrElse { "Не удалось отправить SMS-код: проверьте подключение к серверу." })
        }
    }

    fun loginWithOtp(phone: String, code: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val res = api.loginWithOtp(phone, code)
            if (res.isSuccess) {
                val user = res.getOrThrow()
                _state.update { it.copy(authenticatedUser = user, registrationCompleted = true, infoMessage = "С возвращением, ${user.displayName}!") }
                connectSocketIfAuthenticated()
                onDone(true, "Вход выполнен")
            } else {
                onDone(false, "Неверный или просроченный SMS-код (${res.exceptionOrNull()?.message}).")
            }
        }
    }

    fun registerUser(displayName: String, phone: String, email: String, city: String, country: String, localeCode: String, referralCode: String, password: String = "", onDone: ((Boolean, String) -> Unit)? = null) {
        if (password.length >= 4) {
            viewModelScope.launch {
                val res = api.registerAccount(phone, password, displayName, email, country, localeCode)
                if (res.isSuccess) {
                    val backendUser = res.getOrThrow()
                    prefs.setLocale(localeCode)
                    prefs.setCountryCode(country)
                    _state.update {
                        it.copy(
                            authenticatedUser = backendUser,
                            registrationCompleted = true,
                            selectedLocale = localeCode,
                            selectedCountryCode = country,
                            selectedCurrency = backendUser.preferredCurrency,
                            infoMessage = "Добро пожаловать, ${backendUser.displayName}!"
                        )
                    }
                    connectSocketIfAuthenticated()
                    onDone?.invoke(true, "Аккаунт создан!")
                } else {
                    onDone?.invoke(false, res.exceptionOrNull()?.message ?: "Ошибка регистрации")
                }
            }
            return
        }

        // Passwords shorter than 4 characters create a local account without a backend call.
        val cleanEmail = email.trim().lowercase(Locale.ROOT).ifBlank { null }
        
        val id = "user-${System.currentTimeMillis()}"
        val finalName = displayName.ifBlank { "Новый участник SWAP Life" }
        val finalCity = city.ifBlank { "Алматы" }
        
        val defaultCurrency = SwapGeoAndCurrency.countries.find { it.code == country }?.defaultCurrency ?: "EUR"

        var initialSlots = 30
        var topDays = 0
        if (referralCode.isNotBlank()) {
            initialSlots += 3
            topDays += 3
        }
        val referralId = "SWAP-${displayName.take(3).uppercase()}${(10..99).random()}"

        val newUser = AuthUser(
            id = id,
            displayName = finalName,
            phone = phone,
            email = cleanEmail,
            city = finalCity,
            countryCode = country,
            interfaceLocaleCode = localeCode,
            posterLocaleCode = localeCode,
            preferredCurrency = defaultCurrency,
            unlockedSlots = initialSlots,
            remainingTopPlacements = topDays,
            referralId = referralId,
            areDisabledCapsActive = false
        )
        prefs.setLocale(localeCode)
        prefs.setCountryCode(country)
        _state.update {
            it.copy(
                authenticatedUser = newUser,
                selectedLocale = localeCode,
                selectedCountryCode = country,
                selectedCurrency = newUser.preferredCurrency,
                infoMessage = if (referralCode.isNotBlank()) "Добро пожаловать! Бонус +3 слота и 3 дня ТОП активирован" else "Аккаунт создан!"
            )
        }
        onDone?.invoke(true, "Аккаунт создан!")
    }

    fun logout() {
        prefs.clearAuth()
        socketManager.disconnect()
        _state.update {
            it.copy(
                authenticatedUser = null,
                infoMessage = "Вы вышли из аккаунта"
            )
        }
    }

    fun unblockUser(userId: String) {
        _state.update {
            it.copy(
                blockedUserIds = it.blockedUserIds - userId,
                infoMessage = "Пользователь разблокирован"
            )
        }
    }

}
