/*
 * Draws the alarm screen in Compose from four already-formatted strings and two callbacks; it
 * holds no state and reads no settings. Everything is centred in one column: the alert's details
 * come first, then, after a fixed gap, Dismiss above Snooze. What the buttons do is left entirely
 * to whoever passes onDismiss and onSnooze.
 */
package app.syvedex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.syvedex.ui.theme.SyveDexTheme

/**
 * Full-screen alarm: the alert's ticker large, its price, message and source, and the two
 * buttons that end the ringing.
 */
@Composable
fun AlarmScreen(
    ticker: String,
    price: String,
    message: String,
    source: String,
    onDismiss: () -> Unit,
    onSnooze: () -> Unit
) {
    // The theme is applied here rather than by the caller, so the screen looks the same from any
    // activity that sets it as content.
    SyveDexTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The ticker uses the tertiary colour, the same colour as the Dismiss button's
                // fill below.
                Text(ticker, fontSize = 48.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.tertiary)
                Text(price, style = MaterialTheme.typography.headlineMedium)
                Text(
                    message,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                Text(source, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The fixed 48 dp gap keeps the buttons apart from the text, however long the
                // message wraps.
                Spacer(Modifier.height(48.dp))
                // Both buttons only call their callbacks; stopping the sound and closing the
                // screen happen outside this composable.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiary),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Dismiss") }
                OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text("Snooze")
                }
            }
        }
    }
}
