package app.syvedex.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import app.syvedex.SyveDexApplication
import app.syvedex.model.AlertItem
import app.syvedex.ui.AlarmActivity

/**
 * Rings the alarm for one alert in the foreground: a full-screen notification that opens
 * AlarmActivity, the looping alarm sound, and vibration and speech as the settings say, until it
 * is dismissed, snoozed or silences itself after the auto-silence minutes.
 */
class AlarmService : Service(), TextToSpeech.OnInitListener {

    companion object {
        const val NOTIFICATION_ID = 1002

        /**
         * Extras of the alert that rings now, kept in the companion so that snooze can ring the
         * same alert again after the service has stopped. onDestroy clears it.
         */
        private var ringingAlert: Bundle? = null

        fun trigger(context: Context, alert: AlertItem) {
            val intent = Intent(context, AlarmService::class.java)
                .putExtra("extra_ticker", alert.ticker)
                .putExtra("extra_price", alert.price)
                .putExtra("extra_message", alert.message)
                .putExtra("extra_source", alert.source)
            context.startForegroundService(intent)
        }

        fun dismiss(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }

        fun snooze(context: Context, minutes: Int) {
            val alert = ringingAlert
            dismiss(context)
            if (alert == null) return
            // The same trigger intent is handed to the system, which starts the service with it
            // once the snooze is over.
            val pendingIntent = PendingIntent.getForegroundService(
                context,
                0,
                Intent(context, AlarmService::class.java).putExtras(alert),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minutes * 60_000L,
                pendingIntent
            )
        }
    }

    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingSpeech: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val autoSilence = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each trigger shows and speaks its alert; a trigger while ringing keeps the sound and
     * vibration going and starts the auto-silence time again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alert = intent?.extras ?: Bundle()
        ringingAlert = alert
        startForeground(NOTIFICATION_ID, buildAlarmNotification(alert))

        val settings = (application as SyveDexApplication).repository.settings.value
        startSound(settings.forceMaxVolume)
        if (settings.vibrate) startVibration()
        if (settings.enableTts) {
            speak(listOf("extra_ticker", "extra_price", "extra_message")
                .mapNotNull { alert.getString(it)?.takeIf(String::isNotBlank) }
                .joinToString(". "))
        }

        handler.removeCallbacks(autoSilence)
        handler.postDelayed(autoSilence, settings.autoSilenceMinutes * 60_000L)
        return START_NOT_STICKY
    }

    private fun startSound(forceMaxVolume: Boolean) {
        if (player != null) return
        if (forceMaxVolume) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
            )
        }
        player = MediaPlayer().apply {
            // USAGE_ALARM plays on the alarm stream, as the alarm channel does.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setDataSource(this@AlarmService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            isLooping = true
            prepare()
            start()
        }
    }

    private fun startVibration() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pattern = nm.getNotificationChannel(SyveDexApplication.CHANNEL_ALARM_ID).vibrationPattern
        // Repeat index 0 runs the whole pattern again until cancelled.
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }

    /** Speech waits for the engine to be ready; only the newest alert is spoken then. */
    private fun speak(text: String) {
        if (ttsReady) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alert")
        } else {
            pendingSpeech = text
            if (tts == null) tts = TextToSpeech(this, this)
        }
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        ttsReady = true
        pendingSpeech?.let { speak(it) }
        pendingSpeech = null
    }

    private fun buildAlarmNotification(alert: Bundle): Notification {
        val activityIntent = Intent(this, AlarmActivity::class.java)
            .putExtras(alert)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            activityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = "${alert.getString("extra_ticker") ?: "ALERT"} ${alert.getString("extra_price") ?: ""}"

        return NotificationCompat.Builder(this, SyveDexApplication.CHANNEL_ALARM_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title.trim())
            .setContentText(alert.getString("extra_message"))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        handler.removeCallbacks(autoSilence)
        player?.release()
        player = null
        getSystemService(Vibrator::class.java)?.cancel()
        tts?.shutdown()
        tts = null
        ringingAlert = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
