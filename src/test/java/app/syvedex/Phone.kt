package app.syvedex

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.media.RingtoneManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.syvedex.service.AlarmService
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * The phone's part that Robolectric leaves to its caller: it runs the services that the app starts
 * and stops, has an alarm sound, answers the speech engine and fires alarms that fall due. Its
 * screen is locked, as when an alarm wakes it.
 */
class Phone {
    val app: SyveDexApplication = ApplicationProvider.getApplicationContext()
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val speechEngines = mutableSetOf<TextToSpeech>()

    init {
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    fun alarmNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AlarmService.NOTIFICATION_ID)

    fun alarmTitle(): String? = alarmNotification()?.extras?.getString(Notification.EXTRA_TITLE)

    /** Runs what is due on the main looper and hands on what the app asked the system for. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.get()
                .onStartCommand(intent, 0, 0)
        }
        services.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
            if (speechEngines.add(it)) shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the phone's clock run on by [millis], doing the phone's part at the end. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        step()
    }
}
