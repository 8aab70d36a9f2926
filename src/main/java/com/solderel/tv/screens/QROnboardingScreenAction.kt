/*
 * Packages the onboarding screen's action as a zero-argument function object. It captures the
 * coroutine scope, the Compose state holders for registration, status refresh, connection and
 * standard login, and the preferences, context and completion callback, then hands all of them to
 * onboardingScreenAction on each invoke.
 */
package com.solderel.tv.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.CoroutineScope

internal class QROnboardingScreenAction(
    private val coroutineScope: CoroutineScope,
    private val isRegistering: MutableState<Boolean>,
    private val deviceData: MutableState<Map<String, Any?>?>,
    private val isRefreshingStatus: MutableState<Boolean>,
    private val isCheckingConnectedStatus: MutableState<Boolean>,
    private val hasConnected: MutableState<Boolean>,
    private val showStandardLogin: MutableState<Boolean>,
    private val standardUrl: MutableState<String>,
    private val standardUsername: MutableState<String>,
    private val standardPassword: MutableState<String>,
    private val standardLoginInfoMessage: MutableState<String>,
    private val isStandardLoginSubmitting: MutableState<Boolean>,
    private val preferences: AppPreferences,
    private val context: Context,
    private val onComplete: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are passed by position in declaration order. Several neighbours share a type,
        // such as the Boolean flags and the three String fields, so reordering either list would
        // still compile but feed the wrong state.
        onboardingScreenAction(
            coroutineScope, isRegistering, deviceData, isRefreshingStatus,
            isCheckingConnectedStatus, hasConnected, showStandardLogin, standardUrl, standardUsername, standardPassword,
            standardLoginInfoMessage, isStandardLoginSubmitting, preferences, context, onComplete,
        )
    }
}
