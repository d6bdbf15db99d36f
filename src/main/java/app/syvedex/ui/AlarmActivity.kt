/*
 * Shows a full-screen alarm for one triggered alert, waking the screen and appearing over the lock
 * screen, then renders AlarmScreen from the intent's string extras. Dismiss and snooze each call
 * AlarmService and then finish the activity; snooze takes its length from the repository's
 * snoozeMinutes setting.
 */
package app.syvedex.ui

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.syvedex.SyveDexApplication
import app.syvedex.service.AlarmService

class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Make the app show over lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later replace the lock screen flags below with these per-activity calls.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // Keeping the screen on has no per-activity replacement, so this window flag is still
            // added on newer versions.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Asks the system to drop the keyguard; a secure lock still prompts for credentials,
            // and the null callback means the outcome is not observed.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // Each extra falls back to a default when missing, so the screen still renders when
        // launched without extras; a missing price shows as an empty string.
        val ticker = intent.getStringExtra("extra_ticker") ?: "ALERT"
        val price = intent.getStringExtra("extra_price") ?: ""
        val message = intent.getStringExtra("extra_message") ?: "Alert triggered!"
        val source = intent.getStringExtra("extra_source") ?: "Webhook"

        setContent {
            AlarmScreen(
                ticker = ticker,
                price = price,
                message = message,
                source = source,
                onDismiss = {
                    AlarmService.dismiss(this)
                    finish()
                },
                onSnooze = {
                    AlarmService.snooze(this, (application as SyveDexApplication).repository.settings.value.snoozeMinutes)
                    finish()
                }
            )
        }
    }
}
