/*
 * Robolectric tests that drive AlarmService through its companion's trigger and through
 * AlarmActivity's buttons, then check the notification, the MediaPlayer, the alarm-stream volume,
 * the vibrator and the speech engine's shadows. phone.step runs pending work, and phone.advance
 * moves the clock that the auto-silence and snooze timers wait on. The MediaPlayer is captured
 * when it is created, so each test inspects the one the service made.
 */
package app.syvedex

import android.app.Notification
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.syvedex.model.AlertItem
import app.syvedex.service.AlarmService
import app.syvedex.ui.AlarmActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class AlarmServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val phone = Phone()
    private val repository = phone.app.repository
    private val audio = phone.app.getSystemService(AudioManager::class.java)!!
    private val vibrator = shadowOf(phone.app.getSystemService(Vibrator::class.java))
    private val alert = AlertItem(ticker = "BTCUSDT", price = "65000", message = "Breakout", source = "TradingView")
    private var player: MediaPlayer? = null

    init {
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // Starting the alarm stream at 1 lets the tests tell a forced maximum apart from a volume
        // left alone.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
    }

    /**
     * Opens AlarmActivity from the intent saved in the notification's full-screen intent, the way
     * the system would launch it.
     */
    private fun openAlarmScreen() =
        ActivityScenario.launch<AlarmActivity>(shadowOf(phone.alarmNotification()!!.fullScreenIntent).savedIntent)

    private fun ActivityScenario<AlarmActivity>.assertFinished() {
        onActivity { assertTrue(it.isFinishing) }
        close()
    }

    /**
     * Counts as ringing only while the service runs and the captured player is in the STARTED
     * state.
     */
    private fun ringing() = AlarmService::class.java in phone.services &&
        shadowOf(player).state == ShadowMediaPlayer.State.STARTED

    @Test
    fun alertRingsWithFullScreenIntentSoundVibrationAndSpeech() {
        AlarmService.trigger(phone.app, alert)
        phone.step()

        val notification = phone.alarmNotification()!!
        assertEquals(SyveDexApplication.CHANNEL_ALARM_ID, notification.channelId)
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        assertEquals(listOf("BTCUSDT", "65000", "Breakout", "TradingView"),
            listOf("extra_ticker", "extra_price", "extra_message", "extra_source").map(screen::getStringExtra))

        assertTrue(ringing())
        assertTrue(player!!.isLooping)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(vibrator.isVibrating)
        // The expected pattern is the alarm channel's pattern, and repeat index 0 is the one the
        // service passes to createWaveform.
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000), vibrator.pattern)
        assertEquals(0, vibrator.repeat)
        // Ticker, price and message are joined with ". "; the source is not spoken.
        assertEquals("BTCUSDT. 65000. Breakout",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // A second alert while ringing is shown and spoken, on the same sound.
        val first = player
        // The blank price is dropped from the speech and the trailing space is trimmed from the
        // title, giving "ETHUSDT" and "ETHUSDT. Dip".
        AlarmService.trigger(phone.app, alert.copy(ticker = "ETHUSDT", price = "", message = "Dip"))
        phone.step()
        assertEquals("ETHUSDT", phone.alarmTitle())
        assertEquals("ETHUSDT. Dip", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // The same player proves startSound returned early instead of starting a second sound.
        assertTrue(first === player && ringing())
    }

    @Test
    fun settingsTurnedOffLeaveVolumeVibrationAndSpeechAlone() {
        repository.updateSettings(repository.settings.value.copy(forceMaxVolume = false, vibrate = false, enableTts = false))
        AlarmService.trigger(phone.app, alert)
        phone.step()

        assertTrue(ringing())
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertFalse(vibrator.isVibrating)
        // With speech turned off, speak is never called, so no engine instance is ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun alarmSilencesItselfAfterAutoSilenceMinutes() {
        repository.updateSettings(repository.settings.value.copy(autoSilenceMinutes = 2))
        AlarmService.trigger(phone.app, alert)
        phone.step()
        // One second short of the two auto-silence minutes the alarm must still be ringing; the
        // final second runs stopSelf, and onDestroy then releases the player, stops vibration and
        // removes the notification.
        phone.advance(2 * 60_000L - 1_000)
        assertTrue(ringing())

        phone.advance(1_000)
        assertFalse(AlarmService::class.java in phone.services)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(vibrator.isVibrating)
        assertNull(phone.alarmNotification())
    }

    @Test
    fun alarmScreenShowsAlertAndSnoozeThenDismissStopIt() {
        repository.updateSettings(repository.settings.value.copy(snoozeMinutes = 3))
        AlarmService.trigger(phone.app, alert)
        phone.step()

        var screen = openAlarmScreen()
        screen.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
        listOf("BTCUSDT", "65000", "Breakout", "TradingView").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Snooze").performClick()
        // Snooze stops the service at once and schedules the saved alert to ring again after
        // snoozeMinutes.
        phone.step()
        screen.assertFinished()
        assertFalse(AlarmService::class.java in phone.services)
        assertNull(phone.alarmNotification())

        // The service must stay stopped until exactly three minutes have passed, then ring again
        // with the same extras and title.
        phone.advance(3 * 60_000L - 1_000)
        assertFalse(AlarmService::class.java in phone.services)
        phone.advance(1_000)
        assertTrue(ringing())
        assertEquals("BTCUSDT 65000", phone.alarmTitle())

        screen = openAlarmScreen()
        compose.onNodeWithText("Dismiss").performClick()
        phone.step()
        screen.assertFinished()
        assertFalse(AlarmService::class.java in phone.services)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
