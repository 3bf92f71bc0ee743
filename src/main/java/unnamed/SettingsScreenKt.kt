/*
 * Shows an account screen built for remote-control use: a title bar, a logo, centered label and
 * value rows from the activation view model's state, the device model and the app version, a
 * notice text and two buttons. SettingsScreen keeps the index of the highlighted button in state
 * and moves focus itself through two focus requesters. Each NavigableButton reports focus gains
 * back, so the index also follows focus that arrives by other means. Every size is chosen from a
 * pair of values by an isCompact flag taken from the screen size in dp, and the first button is
 * focused once on entry.
 */
package unnamed

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv11.R
import com.zalvatro.btv11.viewmodel.ActivationViewModel

/**
 * Pantalla de Configuración.
 * Optimizada para legibilidad compacta y navegación por control remoto (D-Pad).
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    model: ActivationViewModel = viewModel()
) {
    // Collected with lifecycle awareness, so the info rows recompose whenever the username,
    // expiration date or device id in the state change.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Index of the highlighted button: 0 is the menu button and 1 is the logout button. The arrow
    // handlers below keep it within 0..1.
    var currentFocusIndex by remember { mutableStateOf(0) }
    // One requester per button, remembered so the same instances survive recomposition. A position
    // in this list matches the value of currentFocusIndex.
    val focusRequesters = remember { List(2) { FocusRequester() } }
    
    // Layout mode basado en el tamaño de la pantalla
    val configuration = LocalConfiguration.current
    // Either dimension below the threshold makes the layout compact. For example, 1920x1080 dp is
    // not compact, while 1280x600 dp is compact because its height is under 720.
    val isCompact = configuration.screenWidthDp < 1280 || configuration.screenHeightDp < 720

    // Keyed on Unit, so this runs once when the screen enters composition. It focuses the menu
    // button, which matches the initial index of 0.
    LaunchedEffect(Unit) {
        focusRequesters[0].requestFocus()
    }

    // Used only to read the version name for the last info row.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Returning true consumes the key so it is not handled again further on.
                    // Unlisted keys and every key-up event return false.
                    when (keyEvent.key) {
                        // Back and Escape leave the screen from either button.
                        Key.Back, Key.Escape -> {
                            onBack()
                            true
                        }
                        Key.DirectionRight -> {
                            // At index 1 the press is still consumed but nothing moves, so focus
                            // stays on the last button instead of leaving the row.
                            if (currentFocusIndex < 1) {
                                currentFocusIndex++
                                focusRequesters[currentFocusIndex].requestFocus()
                            }
                            true
                        }
                        Key.DirectionLeft -> {
                            // Mirrors the right-arrow case: at index 0 the press is consumed and
                            // focus stays on the first button.
                            if (currentFocusIndex > 0) {
                                currentFocusIndex--
                                focusRequesters[currentFocusIndex].requestFocus()
                            }
                            true
                        }
                        Key.Enter, Key.DirectionCenter -> {
                            // Confirm calls onBack only at index 0, the same action as the menu
                            // button's onClick. At index 1 the key is consumed and nothing else
                            // happens here.
                            if (currentFocusIndex == 0) {
                                onBack()
                            }
                            true
                        }
                        else -> false
                    }
                } else false
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- Top Bar ---
        TopAppBar(
            title = { 
                Text(
                    "Mi Cuenta", 
                    color = Color.White, 
                    fontSize = if (isCompact) 13.sp else 16.sp, 
                    fontWeight = FontWeight.Bold
                ) 
            },
            modifier = Modifier.height(if (isCompact) 40.dp else 50.dp),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6A1B9A)
            )
        )

        // Each spacing in this screen uses a compact and a full value, roughly half and full size.
        Spacer(modifier = Modifier.height(if (isCompact) 8.dp else 15.dp))

        // --- Logo Centrado ---
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isCompact) 60.dp else 90.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "SuperTV Logo",
                modifier = Modifier
                    .height(if (isCompact) 45.dp else 70.dp)
                    .width(if (isCompact) 145.dp else 220.dp),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(if (isCompact) 10.dp else 20.dp))

        // --- Info Centrada ---
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null username shows a placeholder, and a null expiration date shows "N/A" on the
            // next row.
            InfoRowCentered("Usuario:", uiState.username ?: "No activado", isCompact)
            Spacer(modifier = Modifier.height(if (isCompact) 10.dp else 18.dp))
            
            InfoRowCentered("Expira:", uiState.expirationDate ?: "N/A", isCompact)
            Spacer(modifier = Modifier.height(if (isCompact) 10.dp else 18.dp))
            
            InfoRowCentered("Dispositivo:", Build.MODEL ?: "Android Device", isCompact)
            Spacer(modifier = Modifier.height(if (isCompact) 10.dp else 18.dp))
            
            // Only the first 16 characters are shown. A 40-character id appears cut to 16, and a
            // shorter id appears whole.
            InfoRowCentered("Device ID:", uiState.deviceId.take(16), isCompact)
            Spacer(modifier = Modifier.height(if (isCompact) 10.dp else 18.dp))

            // --- Dynamic Version ---
            InfoRowCentered("Version:", VersionProvider.versionName(context), isCompact)
        }
        
        Spacer(modifier = Modifier.height(if (isCompact) 15.dp else 30.dp))

        // --- Descripción ---
        Text(
            "Al cerrar sesión desautorizas este dispositivo para reproducir contenido con tu cuenta, esto te permite utilizar un nuevo dispositivo.",
            modifier = Modifier.padding(horizontal = if (isCompact) 40.dp else 60.dp),
            color = Color(0xFFAAAAAA),
            fontSize = if (isCompact) 9.sp else 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (isCompact) 12.sp else 16.sp
        )

        // The weight takes all height left over in the column, which pushes the button row toward
        // the bottom edge. Weight is available here because this spacer sits in a ColumnScope.
        Spacer(modifier = Modifier.weight(1f))

        // --- Botones de Acción ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = if (isCompact) 20.dp else 30.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Its focus callback sets the index back to 0 when this button gains focus by any
            // path, so later arrow presses start from the right place.
            NavigableButton(
                text = "Ir al menú",
                selected = currentFocusIndex == 0,
                focusRequester = focusRequesters[0],
                onClick = onBack,
                onFocusChanged = { if (it) currentFocusIndex = 0 },
                isCompact = isCompact
            )

            Spacer(modifier = Modifier.width(if (isCompact) 8.dp else 12.dp))

            NavigableButton(
                text = "Cerrar sesión",
                selected = currentFocusIndex == 1,
                focusRequester = focusRequesters[1],
                onClick = { },
                onFocusChanged = { if (it) currentFocusIndex = 1 },
                isCompact = isCompact
            )
        }
        
        Spacer(modifier = Modifier.height(if (isCompact) 5.dp else 10.dp))
    }
}

/**
 * Gives the label a fixed width with end-aligned text and the value a fixed width with
 * start-aligned text, so the colons line up across the stacked rows. Values wider than their width
 * wrap onto extra lines.
 */
@Composable
fun InfoRowCentered(label: String, value: String, isCompact: Boolean) {
    Row(
        modifier = Modifier.wrapContentWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = if (isCompact) 12.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier.width(if (isCompact) 90.dp else 120.dp)
        )
        Spacer(modifier = Modifier.width(if (isCompact) 12.dp else 20.dp))
        Text(
            text = value,
            color = Color(0xFFB0B0B0),
            fontSize = if (isCompact) 12.sp else 16.sp,
            textAlign = TextAlign.Start,
            modifier = Modifier.width(if (isCompact) 180.dp else 250.dp)
        )
    }
}

/**
 * Treats the button as highlighted when the parent marks it selected or when it holds focus
 * itself. Either case raises the elevation and draws the border.
 */
@Composable
fun NavigableButton(
    text: String,
    selected: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    isCompact: Boolean
) {
    // Local focus flag updated only by the focus observer below. It lets the button highlight
    // itself even before the parent's index changes.
    var isFocused by remember { mutableStateOf(false) }
    // For example, a compact button that is neither selected nor focused gets 2.dp, and a
    // highlighted one gets 5.dp. On full-size layouts the values are 3.dp and 6.dp.
    val elevation = if (!selected && !isFocused) {
        if (isCompact) 2.dp else 3.dp
    } else {
        if (isCompact) 5.dp else 6.dp
    }

    Button(
        onClick = onClick,
        modifier = Modifier
            .width(if (isCompact) 110.dp else 150.dp)
            .height(if (isCompact) 32.dp else 45.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { 
                // Stores the flag locally before forwarding it. The parent's callbacks act only
                // when the value is true, so losing focus never changes the index.
                isFocused = it.isFocused
                onFocusChanged(it.isFocused)
            }
            .then(
                if (selected || isFocused) {
                    // The border uses the same corner radius as the button shape, so its outline
                    // follows the button's rounded corners.
                    Modifier.border(if (isCompact) 1.5.dp else 2.dp, Color(0xFFAB47BC), RoundedCornerShape(if (isCompact) 4.dp else 5.dp))
                } else Modifier
            )
            .focusable(),
        shape = RoundedCornerShape(if (isCompact) 4.dp else 5.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF6A1B9A),
            contentColor = Color.White
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = elevation),
        contentPadding = PaddingValues(
            horizontal = if (isCompact) 8.dp else 12.dp,
            vertical = if (isCompact) 6.dp else 10.dp
        )
    ) {
        Text(
            text = text,
            fontSize = if (isCompact) 10.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
