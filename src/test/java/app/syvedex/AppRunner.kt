package app.syvedex

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric as a phone does, left out of the test run:
 *   mvn test -Dtest=AppRunner -Dsteps='Relay host=http://127.0.0.1:8090;Save;Start' -Dseconds=120
 * Each step taps the control with that text, or types the value into the field with that label.
 * Then it keeps the app running, prints each notification posted and each screen opened, opens
 * the alarm's full-screen intent as a phone does, and at the end draws the screen in front to
 * target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val phone = Phone()
        val launcher = phone.app.packageManager.getLaunchIntentForPackage(phone.app.packageName)!!
        ActivityScenario.launch<Activity>(launcher)
        println("screen: ${launcher.component!!.shortClassName}")

        System.getProperty("steps", "").split(';').filter { it.isNotBlank() }.forEach { step ->
            val (label, value) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            if (value == null) {
                compose.onNodeWithText(label).performScrollTo().performClick()
            } else {
                compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
            }
            println("step: $step")
            phone.step()
        }

        val notifications = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        val posted = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            phone.advance(100)
            for (notification in notifications.allNotifications.filter(posted::add)) {
                val extras = notification.extras
                println("notification: ${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
                if (notification === phone.alarmNotification()) {
                    val screen = shadowOf(notification.fullScreenIntent).savedIntent
                    ActivityScenario.launch<Activity>(screen)
                    println("screen: ${screen.component!!.shortClassName}")
                }
            }
        }

        val front = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).last()
        val view = front.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn to target/screen.png")
    }
}
