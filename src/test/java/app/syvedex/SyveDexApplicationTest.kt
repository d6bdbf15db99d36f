/*
 * Checks that starting the application builds a repository whose settings are already readable and
 * registers two notification channels. One is a low-importance channel for the listener service.
 * The other is a high-importance alarm channel that vibrates, may bypass Do Not Disturb, and plays
 * the default alarm sound with alarm audio usage.
 */
package app.syvedex

import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyveDexApplicationTest {

    @Test
    fun bootsWithRepositoryAndBothChannels() {
        val app = ApplicationProvider.getApplicationContext<SyveDexApplication>()
        assertNotNull(app.repository.settings.value)
        val nm = app.getSystemService(NotificationManager::class.java)!!

        val service = nm.getNotificationChannel(SyveDexApplication.CHANNEL_SERVICE_ID)
        assertEquals(app.getString(R.string.notification_channel_service), service.name)
        // Checking the literal name as well as the resource lookup pins the default-locale text,
        // not just the fact that the channel uses the resource.
        assertEquals("Listener service", service.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.importance)

        val alarm = nm.getNotificationChannel(SyveDexApplication.CHANNEL_ALARM_ID)
        assertEquals("Alarms", alarm.name)
        assertEquals(app.getString(R.string.notification_channel_alarm_desc), alarm.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarm.importance)
        assertTrue(alarm.shouldVibrate())
        // Android reads the values as off and on durations in milliseconds: no delay, vibrate
        // 1000, pause 500, vibrate 1000.
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000), alarm.vibrationPattern)
        assertTrue(alarm.canBypassDnd())
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarm.sound)
        assertEquals(AudioAttributes.USAGE_ALARM, alarm.audioAttributes.usage)
    }
}
