/*
 * Creates the one AlertRepository when the process starts and registers two notification channels,
 * which other code posts to by the ID constants in the companion. The service channel is low
 * importance and shows no badge. The alarm channel is high importance, vibrates, shows full
 * content on the lock screen and plays the default alarm sound through alarm audio.
 */
package app.syvedex

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import app.syvedex.data.AlertRepository

class SyveDexApplication : Application() {

    /**
     * Assigned only in onCreate, so reading it before the Application has been created throws
     * UninitializedPropertyAccessException. The private setter keeps other code from replacing the
     * instance.
     */
    lateinit var repository: AlertRepository
        private set

    companion object {
        const val CHANNEL_SERVICE_ID = "syvedex_service_channel"
        const val CHANNEL_ALARM_ID = "syvedex_alarm_channel"
    }

    override fun onCreate() {
        super.onCreate()
        repository = AlertRepository(this)
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 1. Foreground Service Channel (LOW importance, silent)
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE_ID,
            getString(R.string.notification_channel_service),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_service_desc)
            setShowBadge(false)
        }

        // 2. Alarm Alert Channel (HIGH importance, loud audio)
        val alarmChannel = NotificationChannel(
            CHANNEL_ALARM_ID,
            getString(R.string.notification_channel_alarm),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_alarm_desc)
            enableVibration(true)
            // Timings are in milliseconds: start at once, vibrate 1000, pause 500, then vibrate
            // 1000.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            setBypassDnd(true) // Bypass Do Not Disturb mode for urgent alarms!
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Set default alarm sound
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            setSound(alarmSound, audioAttributes)
        }

        // Creating a channel whose ID already exists does not change its importance, sound or
        // vibration. Edits to those settings above therefore only reach a fresh install or a new
        // channel ID.
        nm.createNotificationChannel(serviceChannel)
        nm.createNotificationChannel(alarmChannel)
    }
}
