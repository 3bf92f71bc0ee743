/*
 * Shows one movie's detail page for a remote-driven screen: a blurred, darkened backdrop, the
 * movie's text data, a poster, and one or two play buttons built from MovieButton. Saved progress
 * comes from WatchHistoryRepository as a flow keyed by movie.cve. It is reduced to the hasProgress
 * flag, which picks the first button's label and the flag passed to onPlay, and decides whether
 * the progress bar and the restart button appear. Focus starts on the play button. Up and Down
 * move between the two buttons through their FocusRequesters, and selectedButton follows focus so
 * the focused button is the one drawn with a border.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv11.R
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

/**
 * A fixed-size button that can take focus and is driven by key events; it works with a mouse or
 * touch too. Enter or DirectionCenter on KeyDown calls onClick. Every other event goes to the
 * caller's onKeyEvent, and that return value decides whether the event is consumed. The border
 * depends only on `selected`, not on real focus, so the caller must keep `selected` in step
 * through onFocusChanged. `highlighted` only switches the fill between the solid accent and a
 * translucent white. Because it is a defaulted parameter placed before required ones, callers pass
 * the later arguments by name.
 */
@Composable
fun MovieButton(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    focusRequester: FocusRequester,
    highlighted: Boolean = true,
    onClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean,
    small: Boolean
) {
    // The small variant is 180x40 dp with a 6 dp corner radius. The large one is 260x56 dp with an
    // 8 dp radius. The same `small` flag also scales the border, the icon, the gap and the font
    // below.
    val w = if (small) 180.dp else 260.dp
    val h = if (small) 40.dp else 56.dp
    val radius = if (small) 6.dp else 8.dp
    
    // focusRequester and onFocusChanged come before focusable, so they attach to that focus
    // target. requestFocus() and the focus callbacks then refer to this box.
    Box(
        modifier = Modifier
            .width(w).height(h)
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.DirectionCenter)) {
                    // Enter or the remote's center key fires onClick only on KeyDown and consumes
                    // that event, so one press gives one call. The matching KeyUp is passed to
                    // onKeyEvent like any other key.
                    onClick()
                    // Returning true stops the event from reaching parent key handlers.
                    true
                } else {
                    // The caller's result passes straight through; false lets the event keep
                    // propagating to ancestors.
                    onKeyEvent(event)
                }
            }
            .border(
                if (selected) (if (small) 2.dp else 3.dp) else 0.dp,
                if (selected) Color(0xFFAB47BC) else Color.Transparent,
                RoundedCornerShape(radius)
            )
            .background(if (highlighted) Color(0xFF6A1B9A) else Color.White.copy(0.2f), RoundedCornerShape(radius))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The icon's content description repeats the label, so accessibility services announce
            // the same text that is shown.
            Icon(icon, contentDescription = text, modifier = Modifier.size(if (small) 20.dp else 26.dp), tint = Color.White)
            Spacer(Modifier.width(if (small) 6.dp else 10.dp))
            Text(text, color = Color.White, fontSize = if (small) 13.sp else 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

// ==================== DETALLE DE PELICULA ====================
@Composable
fun MovieDetailScreen(
    movie: Movie,
    onBack: () -> Unit,
    onPlay: (Boolean) -> Unit  // Boolean: true = empezar desde 0, false = continuar
) {
    val context = LocalContext.current
    // The repository is created once per composition of this screen and reused across
    // recompositions.
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    
    // Detectar si es pantalla pequeña (menos de 720p)
    val config = LocalConfiguration.current
    val screenWidth = config.screenWidthDp
    val screenHeight = config.screenHeightDp
    // The thresholds are in dp. A 960x540 dp screen is small, and 1280x720 dp is not. A 1920x600
    // dp screen is also small, because failing either dimension is enough.
    val isSmallScreen = screenWidth < 1280 || screenHeight < 720

    // Obtener progreso guardado
    val savedProgress by watchHistoryRepository.getMovieProgress(movie.cve).collectAsState(initial = WatchHistoryRepository.MovieProgress())

    // Validar si hay progreso real
    val hasProgress = remember(savedProgress) {
        // Until the flow emits, savedProgress is a default MovieProgress(). The block reruns only
        // when savedProgress changes, because it is used as the remember key.
        val position = savedProgress.position
        val duration = savedProgress.duration

        // Both values must be positive, which also keeps the division below from dividing by zero.
        if (position > 0 && duration > 0) {
            // Only a ratio strictly between 0.05 and 0.95 counts as progress. For example, 1200 of
            // 6000 gives 0.2, which is true. 300 of 6000 gives exactly 0.05, which is false. 5800
            // of 6000 gives about 0.967, which is false, so a nearly finished movie shows plain
            // "Reproducir".
            val percentage = position.toFloat() / duration.toFloat()
            percentage > 0.05f && percentage < 0.95f
        } else {
            // Without saved data, the screen behaves as a first viewing.
            false
        }
    }

    // This is only the index used to draw the border. The buttons' onFocusChanged callbacks write
    // it; nothing reads it to move focus.
    var selectedButton by remember { mutableStateOf(0) } // 0=Reproducir/Continuar, 1=Volver a empezar (si hay progreso)
    // Attached to the play button, which is always composed, so requesting focus on it has a
    // target.
    val focusRequester = remember { FocusRequester() }
    // Attached to the restart button, which exists only while hasProgress is true. The Down
    // handler asks for it only under that same condition.
    val watchButtonFocusRequester = remember { FocusRequester() }

    // Request focus on the play button
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition, after the requester
        // is attached. The remote therefore starts on the play button without a manual move.
        focusRequester.requestFocus()
    }

    // Color de acento
    val lightPurple = Color(0xFFAB47BC)

    // Children stack in order, so the backdrop image is drawn first, the gradient over it, and the
    // content column on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Fondo con blur adaptativo + OVERLAY DE GRADIENTE CINEMATOGRÁFICO
        AsyncImage(
            model = movie.fondo, 
            contentDescription = "Fondo", 
            modifier = Modifier.fillMaxSize().blur(if (isSmallScreen) 2.dp else 3.dp), 
            contentScale = ContentScale.Crop
        )
        
        // GRADIENTE OSCURO sobre el fondo - responsive
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.95f),  // Izquierda muy oscuro
                            Color.Black.copy(alpha = 0.7f),   // Centro más claro
                            Color.Black.copy(alpha = 0.3f),   // Más claro
                            Color.Transparent                  // Derecha transparente
                        ),
                        startX = 0f,
                        endX = if (isSmallScreen) 900f else 1200f
                    )
                )
        )

        // A column with the top bar above the two-column content row.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Top Bar - responsive
            TopAppBar(
                title = { Text("Detalles", color = Color.White, fontSize = if (isSmallScreen) 14.sp else 18.sp, fontWeight = FontWeight.Bold) },
                modifier = Modifier.height(if (isSmallScreen) 40.dp else 50.dp),
                navigationIcon = { 
                    IconButton(onClick = onBack) { 
                        // The icon button calls onBack directly for touch or click. The D-pad Back
                        // key is handled separately by each MovieButton.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, 
                            "Volver", 
                            modifier = Modifier.size(if (isSmallScreen) 20.dp else 24.dp),
                            tint = Color.White
                        ) 
                    } 
                },
                actions = {
                    Image(
                        painter = painterResource(R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier.height(if (isSmallScreen) 28.dp else 35.dp).width(if (isSmallScreen) 90.dp else 110.dp).padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = if (isSmallScreen) 8.dp else 12.dp,
                            bottom = 0.dp
                        ),
                        contentScale = ContentScale.Fit
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF6A1B9A).copy(alpha = 0.85f))
            )
            
            // Contenido principal - 2 columnas: info (izq) y poster (der)
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (isSmallScreen) 25.dp else 40.dp, vertical = if (isSmallScreen) 15.dp else 25.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // --- IZQUIERDA: Info + Controles ---
                Column(
                    modifier = Modifier.weight(0.6f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // ===== TÍTULO =====
                    Text(
                        movie.tituloLatino, 
                        color = Color.White, 
                        fontSize = if (isSmallScreen) 20.sp else 28.sp, 
                        fontWeight = FontWeight.Bold, 
                        maxLines = 2, 
                        overflow = TextOverflow.Ellipsis
                    )
                    // Spacing is 8 dp on small screens and 12 dp on others, matching the gaps that
                    // follow.
                    Spacer(Modifier.height(if (isSmallScreen) 8.dp else 12.dp))

                    // Año + Calificación + Duración - comprimido
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 8.dp else 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The year is shown exactly as stored.
                        Text(movie.anio, color = lightPurple, fontSize = if (isSmallScreen) 13.sp else 16.sp, fontWeight = FontWeight.Bold)
                        // Clasificación en recuadro
                        Text(
                            movie.clasificacion,
                            color = lightPurple,
                            fontSize = if (isSmallScreen) 11.sp else 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .border(if (isSmallScreen) 1.5.dp else 2.dp, lightPurple, RoundedCornerShape(if (isSmallScreen) 3.dp else 4.dp))
                                .padding(horizontal = if (isSmallScreen) 5.dp else 6.dp, vertical = if (isSmallScreen) 2.dp else 3.dp)
                        )
                        // duracion is parsed as whole seconds. Text that is not an integer,
                        // including an empty string, becomes 0 and shows "0h 0min".
                        val dur = movie.duracion.toIntOrNull() ?: 0
                        // For example, 5400 gives "1h 30min". 7265 gives "2h 1min", and the
                        // leftover 5 seconds are dropped.
                        Text("${dur / 3600}h ${(dur % 3600) / 60}min", color = lightPurple, fontSize = if (isSmallScreen) 13.sp else 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(if (isSmallScreen) 8.dp else 12.dp))

                    // BARRA DE PROGRESO (Si hay posición guardada) - responsive
                    if (hasProgress && savedProgress.duration > 0) {
                        // This is the same ratio tested for hasProgress, so here it lies between
                        // 0.05 and 0.95. coerceIn still clamps the bar width to 0..1.
                        val progressPercent = savedProgress.position.toFloat() / savedProgress.duration.toFloat()
                        // The progress block takes 80% of the info column's width.
                        Column(
                            modifier = Modifier.fillMaxWidth(0.8f),
                            verticalArrangement = Arrangement.Top, 
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Barra de fondo
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(if (isSmallScreen) 5.dp else 6.dp)
                                    .background(Color.White.copy(alpha = 0.3f), RoundedCornerShape(if (isSmallScreen) 2.5.dp else 3.dp))
                            ) {
                                // Barra de progreso coloreada
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(progressPercent.coerceIn(0f, 1f))
                                        .fillMaxHeight()
                                        .background(Color(0xFF9C27B0), RoundedCornerShape(if (isSmallScreen) 2.5.dp else 3.dp))
                                )
                            }
                            // A small gap separates the bar from its percentage label.
                            Spacer(Modifier.height(if (isSmallScreen) 3.dp else 4.dp))
                            // The percentage is truncated, not rounded. 1420 of 6000 is about
                            // 0.237 and shows "23% visto".
                            Text(
                                "${(progressPercent * 100).toInt()}% visto", 
                                color = Color.White.copy(alpha = 0.7f), 
                                fontSize = if (isSmallScreen) 10.sp else 12.sp
                            )
                        }
                        // This gap is added only together with the bar, so without progress the
                        // layout closes up.
                        Spacer(Modifier.height(if (isSmallScreen) 8.dp else 12.dp))
                    }

                    // Favoritos/Corazón + HD
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 8.dp else 12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A fixed heart icon. It is not clickable and is not tied to any favourite
                        // state.
                        Icon(
                            Icons.Default.Favorite, 
                            "Favoritos", 
                            modifier = Modifier.size(if (isSmallScreen) 19.dp else 24.dp), 
                            tint = Color.White
                        )
                        // The "HD" badge is constant text, shown for every movie.
                        Text(
                            "HD",
                            color = Color.White, 
                            fontSize = if (isSmallScreen) 11.sp else 14.sp, 
                            fontWeight = FontWeight.Bold, 
                            modifier = Modifier
                                .border(if (isSmallScreen) 1.5.dp else 2.dp, Color.White, RoundedCornerShape(if (isSmallScreen) 3.dp else 4.dp))
                                .padding(horizontal = if (isSmallScreen) 5.dp else 6.dp, vertical = if (isSmallScreen) 2.dp else 3.dp)
                        )
                    }
                    // A larger gap comes before the credits and synopsis.
                    Spacer(Modifier.height(if (isSmallScreen) 10.dp else 16.dp))

                    // Reparto
                    if (movie.reparto.isNotEmpty()) {
                        // The cast line is shown only when reparto is not empty. It is limited to
                        // two lines and ends in an ellipsis.
                        Text("Actores: ${movie.reparto}", color = Color.White, fontSize = if (isSmallScreen) 10.sp else 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        // This gap disappears together with the cast line.
                        Spacer(Modifier.height(if (isSmallScreen) 4.dp else 6.dp))
                    }

                    // Director
                    if (movie.director.isNotEmpty()) {
                        // Unlike the cast line, the director line has no line limit.
                        Text("Director: ${movie.director}", color = Color.White, fontSize = if (isSmallScreen) 10.sp else 12.sp)
                        // This gap appears only when the director line is shown.
                        Spacer(Modifier.height(if (isSmallScreen) 8.dp else 12.dp))
                    }

                    // Sinopsis - comprimida
                    Text(
                        movie.sinopsis, 
                        color = Color.White.copy(alpha = 0.9f), 
                        fontSize = if (isSmallScreen) 10.sp else 13.sp, 
                        lineHeight = if (isSmallScreen) 13.sp else 18.sp, 
                        overflow = TextOverflow.Ellipsis, 
                        maxLines = if (isSmallScreen) 3 else 4
                    )

                    // The widest gap separates the synopsis from the buttons.
                    Spacer(Modifier.height(if (isSmallScreen) 15.dp else 24.dp))

                    // ===== BOTONES DE CONTROL - responsive =====
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (isSmallScreen) 8.dp else 12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Botón Reproducir / Continuar (resaltado)
                        MovieButton(
                            text = if (hasProgress) "Continuar viendo" else "Reproducir",
                            icon = Icons.Default.PlayArrow,
                            selected = selectedButton == 0,
                            focusRequester = focusRequester,
                            onClick = { onPlay(!hasProgress) }, // false = continuar; sin progreso que ofrecer, desde 0
                            onFocusChanged = { if (it) selectedButton = 0 },
                            onKeyEvent = { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && hasProgress) {
                                    // Down moves to the restart button only when that button
                                    // exists. Otherwise the handler returns false, and the event
                                    // propagates unhandled.
                                    watchButtonFocusRequester.requestFocus()
                                    // The move is consumed, so no other handler reacts to the same
                                    // Down press.
                                    true
                                } else if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                                    // The remote's Back key on KeyDown leaves the screen. It is
                                    // handled inside the button because that is where focus
                                    // usually is.
                                    onBack()
                                    // Consumed, so the Back press is not handled a second time by
                                    // ancestors.
                                    true
                                } else false
                            },
                            small = isSmallScreen
                        )

                        // Botón Volver a Empezar (Solo si hay progreso)
                        if (hasProgress) {
                            // Composed only while hasProgress is true. highlighted is false, so it
                            // gets the translucent fill, and onPlay(true) always restarts from
                            // zero.
                            MovieButton(
                                text = "Volver a empezar",
                                icon = Icons.Default.Refresh,
                                selected = selectedButton == 1,
                                focusRequester = watchButtonFocusRequester,
                                highlighted = false,  // Desactivar highlighting
                                onClick = { onPlay(true) }, // true = empezar desde 0
                                onFocusChanged = { if (it) selectedButton = 1 },
                                onKeyEvent = { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                        // Up returns focus to the play button. Down on this last
                                        // button falls through to false.
                                        focusRequester.requestFocus()
                                        // Consumed, so the focus move happens once per press.
                                        true
                                    } else if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                                        // Back behaves as it does on the play button.
                                        onBack()
                                        // Consumed, like the other handled keys.
                                        true
                                    } else false
                                },
                                small = isSmallScreen
                            )
                        }
                    }
                }

                // --- DERECHA: Poster ---
                Box(
                    modifier = Modifier
                        .weight(0.4f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // A poster value starting with "http" is used as-is. Any other value is
                    // treated as a file name and appended to a fixed base address. The image box
                    // is 220x330 or 320x480 dp, both 2:3, and Crop fills it without letterboxing.
                    AsyncImage(
                        model = if (movie.poster.startsWith("http")) movie.poster else "https://media.example/posters/${movie.poster}",
                        contentDescription = movie.tituloLatino,
                        modifier = Modifier
                            .width(if (isSmallScreen) 220.dp else 320.dp)
                            .height(if (isSmallScreen) 330.dp else 480.dp)
                            .border(if (isSmallScreen) 2.dp else 3.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(if (isSmallScreen) 10.dp else 12.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
