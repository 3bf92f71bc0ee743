/*
 * Builds the TV home screen that lists the sections from HomeViewModel's state, is driven by
 * remote-control keys, and asks for confirmation before closing the app. HomeScreen maps each
 * section to a Category with an icon and colour chosen by its type, then shows one of four bodies:
 * loading, error with retry, the category carousel, or an empty message. One focusedIndex is
 * shared by the key handler and the carousel, so arrow keys and carousel selection move the same
 * highlight. Back or Escape only raises a flag, which shows ExitAppDialog; its confirm button
 * finishes the hosting Activity. Every size picks a smaller value when the screen counts as
 * compact.
 */
package unnamed

import android.app.Activity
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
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
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Section
import com.zalvatro.btv11.viewmodel.ActivationViewModel
import com.zalvatro.btv11.viewmodel.HomeViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onProfileClick: () -> Unit,
    onSectionSelected: (Section) -> Unit = {},
    homeViewModel: HomeViewModel = viewModel(),
    activationViewModel: ActivationViewModel = viewModel()
) {
    // Null when the context is not an Activity; confirming the exit dialog then only closes the
    // dialog, because the finish call is null-safe.
    val activity = LocalContext.current as? Activity
    // Index into categories, which matches sections position for position because categories is a
    // plain map of sections in order; arrow keys keep it between 0 and the last category.
    var focusedIndex by remember { mutableStateOf(0) }
    var showExitDialog by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Kept as a State object rather than delegated, so the key handler and the click lambda read
    // homeState.value at the moment of the event, not a value captured at composition.
    val homeState = homeViewModel.state.collectAsStateWithLifecycle()
    val activationState by activationViewModel.uiState.collectAsState()
    val configuration = LocalConfiguration.current
    // Compact unless both width is at least 1280dp and height at least 720dp, e.g. 960x540dp is
    // compact, 1280x720dp is not, and 1920x600dp is compact because the height fails.
    val isCompactTv = !(configuration.screenWidthDp >= 1280 && configuration.screenHeightDp >= 720)
    // Keyed on the sections list, so the mapping reruns only when that list changes; the type is
    // lowercased first, so "LIVE" and "livetv" get the same icon and colour, and any unlisted type
    // falls to the else branches (news and music get their own icon but the default colour).
    val categories = remember(homeState.value.sections) {
        homeState.value.sections.map { section ->
            Category(
                cve = section.cve,
                name = section.name,
                url = section.logoUrl,
                tipo = section.type,
                pin = section.pin,
                api = section.api,
                iconType = when (section.type.lowercase()) {
                    "livetv", "live" -> "\uD83D\uDCE1"
                    "movies", "movie" -> "\uD83C\uDFAC"
                    "series", "serie" -> "\uD83D\uDCFA"
                    "sports", "sport" -> "\u26BD"
                    "kids" -> "\uD83D\uDC76"
                    "news" -> "\uD83D\uDCF0"
                    "music" -> "\uD83C\uDFB5"
                    else -> "\uD83D\uDCF1"
                },
                seccionColor = when (section.type.lowercase()) {
                    "livetv", "live" -> Color(0xFFE53935)
                    "movies", "series", "movie", "serie" -> Color(0xFF9C27B0)
                    "sports", "sport" -> Color(0xFFFF9800)
                    "kids" -> Color(0xFF4CAF50)
                    else -> Color(0xFF9C27B0)
                }
            )
        }
    }

    // Request initial focus when the screen loads
    LaunchedEffect(Unit) {
        // Runs once after the first composition, when the requester is attached to the focusable
        // Column; without this focus the Column's onKeyEvent would get no remote keys.
        focusRequester.requestFocus()
    }

    // Handle remote control navigation and back button
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only KeyDown is acted on, so the matching KeyUp of every press falls through to the
        // final return false.
        if (keyEvent.type == KeyEventType.KeyDown && categories.isNotEmpty()) {
            return when {
                keyEvent.key == Key.DirectionRight -> {
                    // No wrap-around: at the last category Right leaves the index unchanged but
                    // still returns true, so the key is consumed rather than passed on.
                    if (focusedIndex < categories.size - 1) {
                        focusedIndex++
                    }
                    true
                }
                keyEvent.key == Key.DirectionLeft -> {
                    if (focusedIndex > 0) {
                        focusedIndex--
                    }
                    true
                }
                // Up goes to the profile, the same action as the top-bar profile button.
                keyEvent.key == Key.DirectionUp -> {
                    onProfileClick()
                    true
                }
                // Enter/Center opens the focused section
                keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter -> {
                    // Looked up by position in sections; getOrNull yields null for an index
                    // outside the list, so Enter then does nothing but is still consumed.
                    val section = homeState.value.sections.getOrNull(focusedIndex)
                    if (section != null) {
                        onSectionSelected(section)
                    }
                    true
                }
                // Back is consumed here so the system does not close the screen directly; leaving
                // goes through the dialog.
                keyEvent.key == Key.Back || keyEvent.key == Key.Escape -> {
                    showExitDialog = true
                    true
                }
                else -> false
            }
        } else if (keyEvent.type == KeyEventType.KeyDown) {
            // Handle back when no categories
            return when {
                // With no categories (loading, error or empty body) only Back and Escape are
                // handled; arrows and Enter return false and are left to other key handlers.
                keyEvent.key == Key.Back || keyEvent.key == Key.Escape -> {
                    showExitDialog = true
                    true
                }
                else -> false
            }
        }
        // Reached for KeyUp and every other event type, which are not consumed.
        return false
    }

    // focusRequester is placed before focusable so the requester targets this Column's focus node;
    // onKeyEvent then sees keys while this Column or a focused child holds focus.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent -> handleKeyEvent(keyEvent) },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Top Bar: "BTV" left, clock and profile right
        TopAppBar(
            title = {
                Text(
                    text = "BTV",
                    color = Color.White,
                    fontSize = if (isCompactTv) 13.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            modifier = Modifier.height(if (isCompactTv) 40.dp else 50.dp),
            actions = {
                var currentTime by remember { mutableStateOf("") }
                
                // Actualizar la hora cada segundo
                LaunchedEffect(Unit) {
                    // Loops for as long as the actions slot stays composed and is cancelled with
                    // it; each pass formats the current time as day/month/year with 24-hour time
                    // and seconds, then waits 1000 ms, so the shown seconds can lag slightly
                    // behind the clock.
                    while (true) {
                        val calendar = Calendar.getInstance()
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                        currentTime = dateFormat.format(calendar.time)
                        delay(1000) // Actualizar cada segundo
                    }
                }
                
                Text(
                    text = currentTime,
                    color = Color.White,
                    fontSize = if (isCompactTv) 12.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = if (isCompactTv) 10.dp else 16.dp)
                )
                IconButton(onClick = onProfileClick) {
                    // Sized 24dp (19dp compact) with 4dp (3dp) inner padding, so the glyph itself
                    // draws in 16dp (13dp) on a round filled background.
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = "Profile",
                        modifier = Modifier
                            .size(if (isCompactTv) 19.dp else 24.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0xFF9C27B0)) // Background color for the icon
                            .padding(if (isCompactTv) 3.dp else 4.dp), // Add padding inside background
                        tint = Color.White
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6A1B9A)
            )
        )

        // Right after TopAppBar - Small gap
        Spacer(modifier = Modifier.height(if (isCompactTv) 8.dp else 10.dp))

        // Centro: logo de la marca grande
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isCompactTv) 60.dp else 90.dp),
            contentAlignment = Alignment.Center
        ) {
            // Width is a fraction of the full-width Box (25% compact, 30% otherwise) and height is
            // capped, with Fit keeping the image's aspect ratio inside that area.
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "SuperTV Logo",
                modifier = Modifier
                    .height(if (isCompactTv) 48.dp else 75.dp)
                    .fillMaxWidth(if (isCompactTv) 0.25f else 0.3f),
                contentScale = ContentScale.Fit
            )

            // Mostrar fecha de vencimiento en la esquina derecha
            if (!activationState.expirationDate.isNullOrEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = if (isCompactTv) 20.dp else 32.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = "Vencimiento",
                        color = Color(0xFFAAAAAA),
                        fontSize = if (isCompactTv) 10.sp else 12.sp,
                        fontWeight = FontWeight.Normal
                    )
                    Text(
                        text = activationState.expirationDate ?: "",
                        color = Color.White,
                        fontSize = if (isCompactTv) 12.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Gap between logo and menu
        Spacer(modifier = Modifier.height(if (isCompactTv) 30.dp else 50.dp))

        // Order sets precedence: loading beats error and error beats content, so a reload shows
        // the spinner even while sections from an earlier load are still in the list.
        if (homeState.value.isLoading) {
            // Loading state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isCompactTv) 32.dp else 40.dp),
                        color = Color(0xFF9C27B0),
                        strokeWidth = if (isCompactTv) 3.dp else 4.dp
                    )
                    Spacer(modifier = Modifier.height(if (isCompactTv) 12.dp else 16.dp))
                    Text(
                        text = "Cargando secciones...",
                        color = Color.White,
                        fontSize = if (isCompactTv) 13.sp else 16.sp
                    )
                }
            }
        } else if (homeState.value.error != null) {
            // Error state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = if (isCompactTv) 30.dp else 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Error al cargar secciones",
                        color = Color.White,
                        fontSize = if (isCompactTv) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(if (isCompactTv) 6.dp else 8.dp))
                    Text(
                        text = homeState.value.error ?: "Error desconocido",
                        color = Color(0xFFAAAAAA),
                        fontSize = if (isCompactTv) 11.sp else 14.sp
                    )
                    Spacer(modifier = Modifier.height(if (isCompactTv) 12.dp else 16.dp))
                    // Retry only asks the view model to load again; the result comes back through
                    // homeState, which switches this body to loading and then to content or error.
                    Button(
                        onClick = { homeViewModel.loadSections() },
                        modifier = Modifier.height(if (isCompactTv) 36.dp else 48.dp).padding(horizontal = if (isCompactTv) 12.dp else 16.dp, vertical = 0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF6A1B9A)
                        )
                    ) {
                        Text("Reintentar", fontSize = if (isCompactTv) 11.sp else 14.sp)
                    }
                }
            }
        } else if (categories.isNotEmpty()) {
            // The carousel gets focusedIndex and writes its own selection back through
            // onCategorySelected, so key navigation and carousel selection stay in step.
            CategoryCarousel(
                categories = categories,
                selectedIndex = focusedIndex,
                onCategorySelected = { index -> focusedIndex = index },
                onCategoryClick = { category ->
                    val section = homeState.value.sections.find { it.cve == category.cve }
                    if (section != null) {
                        // Clicks look the section up by cve rather than by index, unlike Enter;
                        // with duplicate cve values find returns the first matching section.
                        onSectionSelected(section)
                    }
                }
            )
        } else {
            // Empty state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No hay secciones disponibles",
                    color = Color.White,
                    fontSize = if (isCompactTv) 14.sp else 18.sp
                )
            }
        }

        // Bottom gap
        Spacer(modifier = Modifier.height(if (isCompactTv) 45.dp else 70.dp))
    }

    // Exit App Dialog
    if (showExitDialog) {
        // Confirm clears the flag before finishing the Activity; dismissing only clears the flag,
        // and focus handling in the screen is left as it was.
        ExitAppDialog(
            isCompactTv = isCompactTv,
            onConfirm = {
                showExitDialog = false
                // Exit the app
                activity?.finish()
            },
            onDismiss = { showExitDialog = false }
        )
    }
}

/**
 * Confirmation dialog with Cancel and Exit buttons; it keeps no state and leaves both outcomes to
 * the caller's callbacks.
 */
@Composable
fun ExitAppDialog(
    isCompactTv: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dialog calls onDismissRequest on back press or a tap outside the card, so those take the
    // same path as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        // Fixed width of 300dp (compact) or 400dp, with height following the content.
        Card(
            modifier = Modifier
                .width(if (isCompactTv) 300.dp else 400.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(if (isCompactTv) 12.dp else 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF2A2A2A)
            )
        ) {
            Column(
                modifier = Modifier.padding(if (isCompactTv) 20.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Decorative header icon above the question; its size and padding below shrink on
                // compact screens like the rest of the dialog.
                Icon(
                    imageVector = Icons.Default.ExitToApp,
                    contentDescription = "Salir",
                    modifier = Modifier.size(if (isCompactTv) 48.dp else 64.dp),
                    tint = Color(0xFFAB47BC)
                )
                Spacer(modifier = Modifier.height(if (isCompactTv) 12.dp else 16.dp))
                Text(
                    text = "¿Estás seguro que deseas salir?",
                    color = Color.White,
                    fontSize = if (isCompactTv) 18.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(if (isCompactTv) 8.dp else 12.dp))
                Text(
                    text = "Se cerrará la aplicación",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = if (isCompactTv) 12.sp else 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(if (isCompactTv) 20.dp else 24.dp))
                // Both buttons take weight 1f, so they split the width left after padding and
                // spacing equally; e.g. compact: 300dp minus 2×20dp padding is 260dp, minus 8dp
                // spacing is 252dp, giving 126dp per button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(if (isCompactTv) 8.dp else 12.dp)
                ) {
                    // Cancel sits on the left and calls onDismiss, the same callback as dismissing
                    // the Dialog.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isCompactTv) 42.dp else 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.2f),
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "Cancelar",
                            color = Color.White,
                            fontSize = if (isCompactTv) 13.sp else 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The confirm button on the right, in a stronger fill than Cancel, calls
                    // onConfirm, which HomeScreen uses to finish the Activity.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isCompactTv) 42.dp else 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFE53935),
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "Salir",
                            color = Color.White,
                            fontSize = if (isCompactTv) 13.sp else 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
