package com.solderel.player

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * Hosts the React Native root; the name returned by getMainComponentName must match the JavaScript
 * registration.
 */
class MainActivity : ReactActivity() {
    // Passes null so that saved fragment state is not restored after process death.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
    }

    /**
     * Returns the delegate for this activity, with Fabric enabled according to the build flag.
     */
    protected override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(
            (this as ReactActivity),
            mainComponentName,
            BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        ) {}

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun getMainComponentName(): String = "SoldeRel"

    /**
     * Runs the default back handling, which applies when JavaScript does not consume the back
     * press.
     */
    override fun invokeDefaultOnBackPressed() {
        super.invokeDefaultOnBackPressed()
    }
}
