/*
 * Runs a foreground service that receives alert payloads through an optional local HTTP receiver
 * and an optional relay WebSocket client, both chosen from the repository's settings each time a
 * start command arrives. Every payload from either source goes through handleIncomingAlert, which
 * parses it, stores it and hands it to AlarmService. Listener state is published through companion
 * StateFlows that belong to the process rather than to one service instance, so the UI can observe
 * them without binding; onBind returns null. The ongoing notification is rebuilt from those flows
 * after each start command and on every relay status change, and onDestroy stops both listeners
 * and clears the active, running and connected flags.
 */
package app.syvedex.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.syvedex.SyveDexApplication
import app.syvedex.data.AlertRepository
import app.syvedex.network.LocalHttpReceiver
import app.syvedex.network.RelayWebSocketClient
import app.syvedex.ui.MainActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WebhookService : Service() {

    companion object {
        const val NOTIFICATION_ID = 1001
        
        /**
         * These flows live in the companion, so there is one value per process; this one turns
         * true at the end of onStartCommand and false in onDestroy.
         */
        private val _isServiceActive = MutableStateFlow(false)
        val isServiceActive: StateFlow<Boolean> = _isServiceActive.asStateFlow()
        
        private val _isServerRunning = MutableStateFlow(false)
        val isServerRunning: StateFlow<Boolean> = _isServerRunning.asStateFlow()
        
        private val _isRelayConnected = MutableStateFlow(false)
        val isRelayConnected: StateFlow<Boolean> = _isRelayConnected.asStateFlow()
        
        /**
         * Shown in the notification whenever the relay is not connected; it is set to "Disabled"
         * when the relay setting is off, and otherwise comes from the client's status callback.
         */
        private val _relayStatusMessage = MutableStateFlow("Offline")
        val relayStatusMessage: StateFlow<String> = _relayStatusMessage.asStateFlow()

        fun start(context: Context) {
            val intent = Intent(context, WebhookService::class.java)
            // startForegroundService obliges the service to call startForeground shortly after
            // starting, which onStartCommand does before anything else.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, WebhookService::class.java)
            context.stopService(intent)
        }

        fun getDeviceIpAddress(): String {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            return address.hostAddress ?: "127.0.0.1"
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
            return "127.0.0.1"
        }
    }

    private var httpServer: LocalHttpReceiver? = null
    private var relayClient: RelayWebSocketClient? = null
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Settings are read once per start command, so changed settings take effect only when
        // start is called again and the listeners are rebuilt.
        val repository = (application as SyveDexApplication).repository
        val settings = repository.settings.value

        // Enter the foreground before starting listeners
        val notification = buildServiceNotification("Starting listeners...")
        startForeground(NOTIFICATION_ID, notification)

        // Handle local HTTP listener
        if (settings.isLocalServerEnabled) {
            // The previous receiver is stopped before a new one is built, so a repeated start
            // command does not leave the earlier receiver running beside the new one.
            httpServer?.stopSafe()
            httpServer = LocalHttpReceiver(settings.localPort, settings.secretToken) { payload, source ->
                handleIncomingAlert(payload, source, repository)
            }
            // The flag is true only when startSafe returns exactly true; a false or null result
            // both count as not running.
            _isServerRunning.value = httpServer?.startSafe() == true
        } else {
            httpServer?.stopSafe()
            httpServer = null
            _isServerRunning.value = false
        }

        // Handle relay WebSocket listener
        if (settings.isRelayEnabled) {
            // As with the HTTP receiver, any earlier relay client is stopped before its
            // replacement starts.
            relayClient?.stop()
            relayClient = RelayWebSocketClient(
                host = settings.relayHost,
                topic = settings.relayTopic,
                onAlertReceived = { payload, source ->
                    handleIncomingAlert(payload, source, repository)
                },
                onStatusChanged = { isConnected, statusText ->
                    _isRelayConnected.value = isConnected
                    _relayStatusMessage.value = statusText
                    updateNotification()
                }
            ).also { it.start() }
        } else {
            relayClient?.stop()
            relayClient = null
            _isRelayConnected.value = false
            _relayStatusMessage.value = "Disabled"
        }

        _isServiceActive.value = true
        updateNotification()
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a recreated start with a null intent rebuilds listeners from the
        // current settings.
        return START_STICKY
    }

    private fun handleIncomingAlert(payload: String, source: String, repository: AlertRepository) {
        val parsedAlert = AlertRepository.parsePayload(payload, source)
        // The alert is stored before the alarm is triggered, in that order, for every payload.
        repository.addAlert(parsedAlert)
        AlarmService.trigger(applicationContext, parsedAlert)
    }

    /**
     * Example: with the server running on port 8080 and the relay reporting "Connecting", the text
     * is "Port: 8080 | Relay: Connecting". The port is read from the current settings, not from
     * the receiver that is actually running.
     */
    private fun updateNotification() {
        val sb = StringBuilder()
        if (_isServerRunning.value) {
            val port = (application as SyveDexApplication).repository.settings.value.localPort
            sb.append("Port: $port | ")
        }
        sb.append("Relay: ${if (_isRelayConnected.value) "Connected" else _relayStatusMessage.value}")
        
        val notification = buildServiceNotification(sb.toString())
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the same NOTIFICATION_ID passed to startForeground replaces the foreground
        // notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildServiceNotification(statusText: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // With request code 0 and FLAG_UPDATE_CURRENT, every rebuild reuses one PendingIntent;
        // FLAG_IMMUTABLE satisfies Android 12's rule that each PendingIntent state its mutability.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, SyveDexApplication.CHANNEL_SERVICE_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("SyveDex Active")
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        httpServer?.stopSafe()
        relayClient?.stop()
        serviceScope.cancel()
        _isServiceActive.value = false
        _isServerRunning.value = false
        _isRelayConnected.value = false
        super.onDestroy()
    }
}
