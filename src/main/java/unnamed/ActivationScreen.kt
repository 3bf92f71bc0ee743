/*
 * Renders a device activation screen for TV from the view model's UI state: the activation code, a
 * countdown to the next code, the device ID, a checking indicator and an error message. It calls
 * back once activation succeeds. One small-screen flag picks between two sets of sizes for every
 * text, spacer and box. The root column takes focus on first composition so that its key handler
 * receives Back and Escape. formatCountdown turns the remaining seconds into the mm:ss label under
 * the code.
 */
package unnamed

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv11.viewmodel.ActivationViewModel

/**
 * The default argument takes the view model from the nearest ViewModelStoreOwner, so the instance
 * survives recomposition. onActivationSuccess is called from an effect and onBack from the key
 * handler, never directly during composition.
 */
@Composable
fun ActivationScreen(
    onActivationSuccess: () -> Unit,
    onBack: () -> Unit,
    viewModel: ActivationViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state emitted while active
    // recomposes every read of uiState below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so that the requester asked for focus in the effect is the same one attached to
    // the root modifier on later recompositions.
    val screenFocusRequester = remember { FocusRequester() }
    // Screen sizes are in dp, so a 1920x1080 panel at density 2 reports 960x540 and gets the
    // compact sizes. Only a width of at least 1280 and a height of at least 720 dp select the
    // larger ones.
    val configuration = LocalConfiguration.current

    // ✅ Detección de TV para Ajustes Responsivos precisos (< 720p)
    val isSmallTv = configuration.screenWidthDp < 1280 || configuration.screenHeightDp < 720

    // Keyed on isActivated, so the effect restarts only when that flag changes. The callback fires
    // once per change to true rather than on every recomposition, and again if the screen
    // re-enters composition already activated.
    LaunchedEffect(uiState.isActivated) {
        if (uiState.isActivated) {
            onActivationSuccess()
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. The node is attached
    // by then. Without focus the root column would not receive key events.
    LaunchedEffect(Unit) {
        screenFocusRequester.requestFocus()
    }

    // focusRequester comes before focusable so the requester binds to this column's focus node.
    // onKeyEvent then sees keys while this node or a child has focus.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .focusRequester(screenFocusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                var handled = false
                // Only key-down is handled. Key-up events and other keys return false and keep
                // propagating, while Back or Escape returns true and is consumed after onBack
                // runs.
                if (keyEvent.type == KeyEventType.KeyDown) {
                    when (keyEvent.key) {
                        Key.Back, Key.Escape -> {
                            onBack()
                            handled = true
                        }
                        else -> { }
                    }
                }
                handled
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bar's height is forced to 40 or 50 dp to fit the compact layout.
        TopAppBar(
            title = {
                Text(
                    text = "Activación de Dispositivo",
                    color = Color.White,
                    fontSize = if (isSmallTv) 13.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            modifier = Modifier.height(if (isSmallTv) 40.dp else 50.dp),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6A1B9A)
            )
        )

        Spacer(modifier = Modifier.height(if (isSmallTv) 12.dp else 20.dp))

        // Logo ajustado si es TV de baja resolución
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isSmallTv) 60.dp else 90.dp),
            contentAlignment = Alignment.Center
        ) {
            // The image gets a fixed box, and Fit scales the drawable to fit inside it while
            // keeping its aspect ratio.
            Image(
                painter = painterResource(id = AppDrawables.logo),
                contentDescription = "SuperTV Logo",
                modifier = Modifier
                    .height(if (isSmallTv) 45.dp else 70.dp)
                    .width(if (isSmallTv) 145.dp else 220.dp),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(if (isSmallTv) 15.dp else 30.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Para activar este dispositivo:",
                color = Color.White,
                fontSize = if (isSmallTv) 14.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(if (isSmallTv) 15.dp else 30.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isSmallTv) 40.dp else 60.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card height is fixed at 70 or 100 dp, and its inner column centers the code and
            // countdown within it.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isSmallTv) 70.dp else 100.dp),
                shape = RoundedCornerShape(if (isSmallTv) 10.dp else 12.dp),
                color = Color(0xFF2A2A2A),
                shadowElevation = if (isSmallTv) 6.dp else 8.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The code is shown exactly as the state holds it, and a new code recomposes
                    // just this text.
                    Text(
                        text = uiState.activationCode,
                        color = Color(0xFFAB47BC),
                        fontSize = if (isSmallTv) 32.sp else 48.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = if (isSmallTv) 6.sp else 8.sp
                    )

                    Spacer(modifier = Modifier.height(if (isSmallTv) 6.dp else 8.dp))

                    // timeUntilNextCode is in seconds; for example 125 is shown as 02:05.
                    Text(
                        text = "Nuevo código en: ${formatCountdown(uiState.timeUntilNextCode)}",
                        color = Color(0xFF888888),
                        fontSize = if (isSmallTv) 10.sp else 12.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(if (isSmallTv) 20.dp else 30.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ID del Dispositivo:",
                color = Color.White,
                fontSize = if (isSmallTv) 12.sp else 14.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(if (isSmallTv) 6.dp else 8.dp))

            Text(
                text = uiState.deviceId,
                color = Color(0xFFB0B0B0),
                fontSize = if (isSmallTv) 10.sp else 12.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = if (isSmallTv) 1.sp else 2.sp
            )
        }

        Spacer(modifier = Modifier.height(if (isSmallTv) 12.dp else 20.dp))

        // The spinner row exists only while isChecking is true, so the content below shifts up
        // when it disappears.
        if (uiState.isChecking) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(if (isSmallTv) 16.dp else 20.dp),
                    color = Color(0xFF9C27B0),
                    strokeWidth = if (isSmallTv) 1.5.dp else 2.dp
                )
                Spacer(modifier = Modifier.width(if (isSmallTv) 10.dp else 12.dp))
                Text(
                    text = "Verificando activación...",
                    color = Color(0xFF9C27B0),
                    fontSize = if (isSmallTv) 12.sp else 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // The error shows only when a message exists and the status is not "inactive". A null
        // activationStatus makes the comparison true, so the message shows; a status of "inactive"
        // hides it.
        uiState.errorMessage?.let { message ->
            if (uiState.activationStatus?.status != "inactive") {
                Spacer(modifier = Modifier.height(if (isSmallTv) 12.dp else 15.dp))
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isSmallTv) 30.dp else 40.dp),
                    color = Color(0xFFFF5252),
                    fontSize = if (isSmallTv) 11.sp else 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // A weight of 1 takes all remaining height in the column, which pushes the model line to
        // the bottom edge.
        Spacer(modifier = Modifier.weight(1f))

        // Build.MODEL is a platform string; the elvis fallback covers a null value.
        Text(
            text = "Modelo: ${Build.MODEL ?: "Android Device"}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = if (isSmallTv) 12.dp else 20.dp),
            color = Color(0xFF666666),
            fontSize = if (isSmallTv) 9.sp else 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

// Formats a number of seconds as mm:ss
fun formatCountdown(seconds: Int): String {
    // Integer division gives whole minutes and the remainder gives seconds. For example, 59 gives
    // 00:59 and 3600 gives 60:00, since minutes are not folded into hours.
    return String.format("%02d:%02d", seconds / 60, seconds % 60)
}
