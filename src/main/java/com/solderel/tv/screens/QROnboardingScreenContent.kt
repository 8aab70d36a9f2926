/*
 * Captures the onboarding screen's titles, messages, click callbacks, flags and layout sizes once.
 * On each call it forwards them, together with the supplied Composer and Int, to
 * onboardingScreenContent, which matches the Function2 signature it implements.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.Composer

internal class QROnboardingScreenContent(
    private val heroTitle: (String) -> String,
    private val mainQrCardWidth: Int,
    private val mainQrCardTitle: String,
    private val mainQrCardHeight: (String) -> String,
    private val subtitle: String,
    private val onRegisterClick: (String) -> Unit,
    private val registeringTitle: String,
    private val onRefreshClick: (String) -> Unit,
    private val refreshingTitle: String,
    private val onSwitchToStandardClick: (String) -> Unit,
    private val standardLoginTitle: String,
    private val onStandardSubmitClick: (String) -> Unit,
    private val standardLoginError: String,
    private val standardLoginErrorState: (String) -> String,
    private val onStandardLoginErrorStateChange: Boolean,
    private val standardLoginEntryFailed: () -> Unit,
    private val standardLoginPreparing: Boolean,
    private val standardLoginHint: String,
    private val deviceConnectedSuccessfully: String,
    private val syncingSubscriptionData: String,
    private val onRefreshSubscriptionData: () -> Unit,
    private val modifier: Int,
    private val contentTopPadding: Int,
    private val appShellContentSpacingLarge: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 are not read here; they are appended after every captured value, so
     * onboardingScreenContent receives them as its last two arguments.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Values travel by position, and many neighbours share a type (the String titles, the Int
        // sizes, the (String) -> Unit callbacks), so a swap in either list would compile but mix
        // them up.
        onboardingScreenContent(
            heroTitle, mainQrCardWidth, mainQrCardTitle, mainQrCardHeight, subtitle, onRegisterClick,
            registeringTitle, onRefreshClick, refreshingTitle, onSwitchToStandardClick, standardLoginTitle,
            onStandardSubmitClick, standardLoginError, standardLoginErrorState, onStandardLoginErrorStateChange,
            standardLoginEntryFailed, standardLoginPreparing, standardLoginHint, deviceConnectedSuccessfully,
            syncingSubscriptionData, onRefreshSubscriptionData, modifier, contentTopPadding, appShellContentSpacingLarge,
            p1, p2,
        )
    }
}
