/*
 * Draws a full-screen PIN entry screen whose sizes and layout follow the box's width and height,
 * and feeds digits from hardware keys and from an on-screen keypad into handlePinInput. All state
 * lives in MutableState holders passed in by the caller: this composable reads them to draw, and
 * it writes selectedKey before each call to handlePinInput. Width picks one of three size tiers,
 * and a small box that is taller than wide switches from two side-by-side columns to a single
 * scrolling column. While isLockedOut is true, a countdown built from remainingLockMillis replaces
 * the keypad, and handleKeyEvent acts only on Back. Focus is requested once on entry so that key
 * events reach the handlers on the root column.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv11.R

/**
 * Being an extension on BoxWithConstraintsScope gives access to maxWidth and maxHeight for sizing.
 * The holders are owned by the caller, so writes made here, such as to selectedKey, are visible to
 * the caller. Reading their values during composition makes this screen redraw when the caller
 * changes them. message is shown under the title, capped at two lines.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxWithConstraintsScope.PinVerificationContent(
    focusRequester: FocusRequester,
    onBack: () -> Unit,
    isLockedOut: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    selectedKey: MutableState<Int>,
    enteredPin: MutableState<String>,
    errorMessage: MutableState<String?>,
    scrollState: ScrollState,
    remainingLockMillis: MutableState<Long>,
    message: String,
    failedAttempts: MutableState<Int>
) {
    // ✅ Detectar si estamos en landscape o portrait
    val screenWidth = maxWidth
    // screenHeight is used only for the orientation test on the next line.
    val screenHeight = maxHeight
    // True when the box is taller than it is wide. A 400dp by 700dp box gives true, and 900dp by
    // 500dp gives false. The size ladders and the layout choice below both branch on this flag.
    val isLandscape = screenHeight > screenWidth

    // Responsive sizing based on screen width and orientation
    val isSmallScreen = screenWidth < 600.dp
    // The tiers don't overlap and together cover every width, so exactly one flag is true. 599dp
    // is small, 600dp and 1199dp are medium, and 1200dp is large.
    val isMediumScreen = screenWidth >= 600.dp && screenWidth < 1200.dp
    // Because the tiers partition all widths, the useSideBySideLayout test reduces to
    // !(isLandscape && isSmallScreen). A 400dp by 700dp box gets the single scrolling column,
    // while 900dp by 500dp and 700dp by 1000dp both get two columns.
    val isLargeScreen = screenWidth >= 1200.dp

    // Dos columnas salvo en pantallas pequeñas con isLandscape
    val useSideBySideLayout = !(isLandscape && !isMediumScreen && !isLargeScreen)

    // LOGO SIZES
    val logoHeight = when {
        // Every ladder checks small-and-isLandscape first, since the plain isSmallScreen branch
        // would otherwise catch that case. It then tries small, then medium, and the else branch
        // covers large. A 400dp by 700dp box gets a 20dp by 65dp logo.
        isSmallScreen && isLandscape -> 20.dp  // Muy pequeño en landscape
        isSmallScreen -> 24.dp
        isMediumScreen -> 32.dp
        else -> 40.dp
    }
    // The width uses the same tier order as the height, so the logo keeps a similar box shape on
    // every tier. ContentScale.Fit fits the image inside that box.
    val logoWidth = when {
        isSmallScreen && isLandscape -> 65.dp  // Proporcional al landscape
        isSmallScreen -> 75.dp
        isMediumScreen -> 100.dp
        else -> 120.dp
    }

    // ICON SIZES - Aún más compactos en landscape
    val mainIconSize = when {
        // mainIconSize also sizes the lockout icon, with 16dp added, giving 28 + 16 = 44dp on the
        // smallest tier.
        isSmallScreen && isLandscape -> 28.dp  // Más pequeño para landscape
        isSmallScreen -> 32.dp
        isMediumScreen -> 40.dp
        else -> 56.dp
    }

    // TEXT SIZES
    val titleFontSize = when {
        // titleFontSize is shared by both titles and by the lockout countdown. The app bar title
        // uses its own ladder instead.
        isSmallScreen && isLandscape -> 16.sp  // Título más pequeño en landscape
        isSmallScreen -> 18.sp
        isMediumScreen -> 22.sp
        else -> 28.sp
    }

    // bodyFontSize is used for the message, the prompt, the error, the attempt counter and the
    // lockout hints.
    val bodyFontSize = when {
        isSmallScreen && isLandscape -> 11.sp   // Texto más pequeño en landscape
        isSmallScreen -> 12.sp
        isMediumScreen -> 14.sp
        else -> 18.sp
    }

    // PIN DOTS SIZE
    val dotSize = when {
        // Each PIN dot is a square of this size, and RoundedCornerShape(50) turns it into a
        // circle.
        isSmallScreen && isLandscape -> 12.dp  // Puntos del PIN más pequeños
        isSmallScreen -> 14.dp
        isMediumScreen -> 18.dp
        else -> 24.dp
    }

    // KEYPAD BUTTON SIZE
    val keypadButtonSize = when {
        // keypadButtonSize and keypadFontSize are only passed on to PinKeypad and are not used in
        // this function.
        isSmallScreen && isLandscape -> 50.dp  // Botones más compactos en landscape
        isSmallScreen -> 60.dp
        isMediumScreen -> 70.dp
        else -> 80.dp
    }

    val keypadFontSize = when {
        isSmallScreen && isLandscape -> 18.sp  // Números del teclado más pequeños
        isSmallScreen -> 20.sp
        isMediumScreen -> 24.sp
        else -> 28.sp
    }

    // Spacing adjusted for landscape
    val spacingSize = when {
        // spacingSize is the base gap, and spacers use fractions and multiples of it. On the 6dp
        // tier these give 3, 6, 9, 12 and 18dp gaps.
        isSmallScreen && isLandscape -> 6.dp  // Espaciado más compacto en landscape
        isSmallScreen -> 8.dp
        isMediumScreen -> 12.dp
        else -> 16.dp
    }

    // focusRequester is placed before focusable so that the requester attaches to this focusable
    // node, which the LaunchedEffect below focuses. The dark background covers the whole box
    // behind the app bar and the content.
    val modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFF1A1A1A))
        .focusRequester(focusRequester)
        .focusable()

    // The handler is keyed only on onBack, so a new onBack rebuilds it. Otherwise it keeps the
    // holders it captured when first built. Returning true consumes the event, and returning false
    // leaves it for other key handlers.
    val handleKeyEvent: (KeyEvent) -> Boolean = remember(onBack) {
        handler@{ keyEvent: KeyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) return@handler false

            // Back is tested before the lockout check, so Back still leaves the screen while
            // locked out, as the lockout hint says.
            if (keyEvent.key == Key.Back) {
                // onBack is called directly, without going through handlePinInput, so selectedKey
                // is not touched on this path.
                onBack()
                return@handler true
            }

            // During lockout, digits, Clear and Delete all return false here. Only Back, above, is
            // acted on.
            if (isLockedOut.value) return@handler false

            // 10 borra; 0-9 son dígitos
            val input = when (keyEvent.key) {
                // Clear and Delete both produce 10. Arrows and any key not listed fall to the else
                // branch, which returns false without touching any state.
                Key.Clear, Key.Delete -> 10
                // The top-row digit and the numpad digit give the same value. For example,
                // Key.NumPad7 gives 7 and selectedKey 7, while Key.Zero gives 0 and selectedKey
                // 11.
                Key.Zero, Key.NumPad0 -> 0
                Key.One, Key.NumPad1 -> 1
                Key.Two, Key.NumPad2 -> 2
                Key.Three, Key.NumPad3 -> 3
                Key.Four, Key.NumPad4 -> 4
                Key.Five, Key.NumPad5 -> 5
                Key.Six, Key.NumPad6 -> 6
                Key.Seven, Key.NumPad7 -> 7
                Key.Eight, Key.NumPad8 -> 8
                Key.Nine, Key.NumPad9 -> 9
                else -> return@handler false
            }
            // Índice de tecla: el 0 ocupa la posición 11
            selectedKey.value = if (input == 0) 11 else input
            // selectedKey is written before the input is handed over, so it changes whatever
            // handlePinInput then does with the input.
            handlePinInput(isBusy, enteredPin, errorMessage, input)
            // Only the key-down is consumed. The matching key-up already returned false at the
            // first check.
            true
        }
    }
    // Runs once, when the screen first enters composition. It is requested here, where the
    // requester is attached: BoxWithConstraints composes this content only while laying out.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Both listeners hang off the same focusable root modifier and are given the same onBack and
    // holders. handleKeyEvent returns false for arrows and other unlisted keys, leaving them
    // unconsumed.
    val keyModifier = modifier.onKeyEvent(handleKeyEvent)
        // The remote's arrows move the keypad's highlight and OK enters the highlighted key.
        .onKeyEvent(KeyEventListener(onBack, isLockedOut, isBusy, selectedKey, enteredPin, errorMessage))

    // The root column stacks the app bar above one of three bodies. isLockedOut is checked first,
    // then useSideBySideLayout picks between two columns and a single scrolling column.
    Column(
        modifier = keyModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        TopAppBar(
            title = {
                Text(
                    text = "Contenido Protegido",
                    fontSize = when {
                        // The app bar title steps through 14, 16, 18 and 20sp on its own ladder,
                        // separate from titleFontSize.
                        isSmallScreen && isLandscape -> 14.sp
                        isSmallScreen -> 16.sp
                        isMediumScreen -> 18.sp
                        else -> 20.sp
                    },
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            },
            modifier = Modifier.height(
                when {
                    // The bar height steps through 48, 52, 56 and 64dp on the same tier order.
                    isSmallScreen && isLandscape -> 48.dp
                    isSmallScreen -> 52.dp
                    isMediumScreen -> 56.dp
                    else -> 64.dp
                }
            ),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The arrow's onClick is the same onBack that the Back key calls, so touch and
                    // the remote leave the screen the same way.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Atrás",
                        tint = Color.White,
                        modifier = Modifier.size(
                            when {
                                // The arrow size steps through 18, 20, 22 and 24dp, one ladder
                                // separate from mainIconSize.
                                isSmallScreen && isLandscape -> 18.dp
                                isSmallScreen -> 20.dp
                                isMediumScreen -> 22.dp
                                else -> 24.dp
                            }
                        )
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6A1B9A).copy(alpha = 0.85f)
            )
        )

        // Main content
        if (isLockedOut.value) {
            // Locked state
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The lockout column is centered in a Box that fills the remaining height with
                // 24dp padding. It has no keypad, so no on-screen input is possible during
                // lockout.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The lock icon is 16dp larger than the entry-screen icon, for example 32 + 16
                    // = 48dp on a small box that is wider than tall.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "Bloqueado",
                        modifier = Modifier.size(mainIconSize + 16.dp),
                        tint = Color(0xFFFF6B6B)
                    )

                    // Doubled spacing separates the icon from the title.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    Text(
                        text = "Sección Bloqueada",
                        color = Color(0xFFFF6B6B),
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // A single spacing unit keeps the title and the reason line close together.
                    Spacer(modifier = Modifier.height(spacingSize))

                    // remainingLockMillis is in ms and Long division truncates. So 125000 ms shows
                    // 02:05 and 59999 ms shows 00:59. Minutes above 99 print three digits, since
                    // %02d only pads and never trims.
                    val minutes = (remainingLockMillis.value / 1000 / 60).toInt()
                    // For non-negative millis, seconds stays between 0 and 59 because it is the
                    // remainder of whole seconds.
                    val seconds = (remainingLockMillis.value / 1000 % 60).toInt()

                    // This reason line is fixed text and does not depend on failedAttempts.
                    Text(
                        text = "Demasiados intentos fallidos",
                        color = Color.White,
                        fontSize = bodyFontSize,
                        textAlign = TextAlign.Center
                    )

                    // Doubled spacing sets the countdown apart from the reason line.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    // The countdown is recomputed only when remainingLockMillis changes. It ticks
                    // as often as the caller updates that holder, and nothing here decrements it.
                    Text(
                        text = "Tiempo restante: %02d:%02d".format(minutes, seconds),
                        color = Color(0xFFFFCC00),
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // Doubled spacing again before the exit hint.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    // The hint is drawn in grey, less prominent than the countdown.
                    Text(
                        text = "Presiona la flecha atrás para salir",
                        color = Color(0xFF888888),
                        fontSize = bodyFontSize,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else if (useSideBySideLayout) {
            // Active PIN entry - ✅ OPTIMIZADO PARA LANDSCAPE
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(spacingSize * 2),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side - Info and PIN display
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Logo
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "SuperTV Logo",
                        modifier = Modifier
                            .height(logoHeight)
                            .width(logoWidth),
                        contentScale = ContentScale.Fit
                    )

                    // The gaps on the left column are double, single, half and triple spacing,
                    // chosen per gap rather than from one rule.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    // Lock Icon
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "PIN",
                        modifier = Modifier.size(mainIconSize),
                        tint = Color(0xFF9C27B0)
                    )

                    // A single spacing unit separates the lock icon from the title.
                    Spacer(modifier = Modifier.height(spacingSize))

                    // Titles
                    Text(
                        text = "Contenido Protegido",
                        color = Color.White,
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // On the 6dp tier this gap is 3dp; Dp division keeps fractions.
                    Spacer(modifier = Modifier.height(spacingSize / 2))

                    // With maxLines = 2, text beyond two lines is cut off, and the 16dp side
                    // padding narrows the space it wraps in.
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color(0xFFB0B0B0),
                        fontSize = bodyFontSize,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )

                    // Triple spacing sets the prompt and dots apart from the header block.
                    Spacer(modifier = Modifier.height(spacingSize * 3))

                    // The prompt states four digits, and the dot row below also always draws
                    // exactly four dots.
                    Text(
                        text = "Ingresa tu PIN de 4 dígitos",
                        color = Color(0xFFB0B0B0),
                        fontSize = bodyFontSize,
                        textAlign = TextAlign.Center
                    )

                    // Doubled spacing separates the prompt from the dot row.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    // PIN Input Display (4 dots)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacingSize * 2),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Dots with index < enteredPin length are filled. A PIN of length 2 fills
                        // dots 0 and 1 and leaves 2 and 3 grey. An empty PIN shows all grey, and
                        // five or more characters still fill only the four dots.
                        repeat(4) { index ->
                            Box(
                                modifier = Modifier
                                    .size(dotSize)
                                    .background(
                                        color = if (index < enteredPin.value.length) {
                                            // The filled fill color and the lighter filled border
                                            // below change together, since both use the same
                                            // length test.
                                            Color(0xFF9C27B0)
                                        } else {
                                            // Empty dots use a dark fill with a grey border.
                                            Color(0xFF444444)
                                        },
                                        shape = RoundedCornerShape(50)
                                    )
                                    .border(
                                        width = 2.dp,
                                        color = if (index < enteredPin.value.length) {
                                            // A 2dp border is drawn over the fill, inside the
                                            // dot's bounds.
                                            Color(0xFFAB47BC)
                                        } else {
                                            // The empty border is slightly lighter than the empty
                                            // fill, so unfilled dots still show an outline.
                                            Color(0xFF666666)
                                        },
                                        shape = RoundedCornerShape(50)
                                    )
                            )
                        }
                    }

                    // This gap is always present, so the error text starts the same distance below
                    // the dots.
                    Spacer(modifier = Modifier.height(spacingSize * 2))

                    // Error message
                    errorMessage.value?.let {
                        // The error text and the spacer after it appear only when errorMessage is
                        // non-null. Setting it back to null removes both, and the content below
                        // moves up.
                        Text(
                            text = it,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = Color(0xFFFF6B6B),
                            fontSize = bodyFontSize,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                        // The spacer sits inside the let block so that no empty gap remains when
                        // there is no error.
                        Spacer(modifier = Modifier.height(spacingSize))
                    }

                    // Attempt counter
                    Text(
                        text = "Intentos: ${failedAttempts.value}/5",
                        color = if (failedAttempts.value <= 2) {
                            // Red and bold are used when failedAttempts is 2 or less, including 0.
                            // From 3 upward the counter turns grey and normal weight. The value is
                            // shown as is, with no clamping to 5.
                            Color(0xFFFF6B6B)
                        } else {
                            // The grey branch also switches the font weight to Normal through the
                            // matching test below.
                            Color(0xFF888888)
                        },
                        fontSize = bodyFontSize,
                        fontWeight = if (failedAttempts.value <= 2) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )

                    // Busy state
                    if (isBusy.value) {
                        // The spinner is added under the counter only while isBusy is true. It is
                        // 24dp with a 3dp stroke here, and smaller in the single column.
                        Spacer(modifier = Modifier.height(spacingSize))
                        // Showing the spinner is display only. Input still reaches handlePinInput,
                        // which receives isBusy.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF9C27B0),
                            strokeWidth = 3.dp
                        )
                    }
                }

                // The fixed gap is taken first, and the two weight(1f) columns split what remains
                // equally. At 900dp wide on the 12dp tier, the padding is 24dp per side and the
                // gap is 24dp, leaving (900 − 48 − 24) / 2 = 414dp per column.
                Spacer(modifier = Modifier.width(spacingSize * 2))

                // Right side - Numeric Keypad
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // remember has no keys, so the holders from the first composition stay
                    // captured. A digit outside 0..9 leaves selectedKey unchanged but is still
                    // passed to handlePinInput.
                    val onDigit: (Int) -> Unit = remember {
                        { digit ->
                            // Índice de tecla: el 0 ocupa la posición 11
                            selectedKey.value = when (digit) {
                                // The keypad index 11 for the digit 0 matches the index the
                                // hardware-key path writes.
                                0 -> 11
                                in 1..9 -> digit
                                else -> selectedKey.value
                            }
                            // Any digit, even one outside 0..9, reaches handlePinInput after
                            // selectedKey is set.
                            handlePinInput(isBusy, enteredPin, errorMessage, digit)
                        }
                    }
                    // Clear uses 10 for both selectedKey and handlePinInput, the same code the
                    // Clear and Delete keys produce.
                    val onClear: () -> Unit = remember {
                        {
                            selectedKey.value = 10
                            handlePinInput(isBusy, enteredPin, errorMessage, 10)
                        }
                    }

                    // Numeric Keypad
                    PinKeypad(selectedKey.value, keypadButtonSize, keypadFontSize, spacingSize, onDigit, onClear)
                }
            }
        } else {
            // Single scrollable column
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = spacingSize * 2),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "SuperTV Logo",
                    modifier = Modifier
                        .height(logoHeight)
                        .width(logoWidth),
                    contentScale = ContentScale.Fit
                )

                // The single column uses single spacing between the logo and the icon, where the
                // two-column layout uses double.
                Spacer(modifier = Modifier.height(spacingSize))

                // Lock Icon
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "PIN",
                    modifier = Modifier.size(mainIconSize),
                    tint = Color(0xFF9C27B0)
                )

                // A single spacing unit again separates the icon from the title.
                Spacer(modifier = Modifier.height(spacingSize))

                // Titles
                Text(
                    text = "Contenido Protegido",
                    color = Color.White,
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Half spacing here as well, 3dp on the 6dp tier.
                Spacer(modifier = Modifier.height(spacingSize / 2))

                // The side padding is 8dp, half of the two-column value, leaving more width for
                // the two allowed lines.
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = Color(0xFFB0B0B0),
                    fontSize = bodyFontSize,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )

                // Double spacing here, against triple in the two-column layout, keeps the
                // scrolling column shorter.
                Spacer(modifier = Modifier.height(spacingSize * 2))

                // The prompt again promises four digits, matching the fixed four-dot row.
                Text(
                    text = "Ingresa tu PIN de 4 dígitos",
                    color = Color(0xFFB0B0B0),
                    fontSize = bodyFontSize,
                    textAlign = TextAlign.Center
                )

                // Multiplying by 1.5f on the 8dp tier gives 12dp.
                Spacer(modifier = Modifier.height(spacingSize * 1.5f))

                // PIN Input Display (4 dots)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacingSize * 1.5f),
                    verticalAlignment = Alignment.Top
                ) {
                    // The fill rule is the same as in the two-column dots, only with gaps of 1.5
                    // times spacing.
                    repeat(4) { index ->
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .background(
                                    color = if (index < enteredPin.value.length) {
                                        // The same filled and empty colors are used, so both
                                        // layouts look alike.
                                        Color(0xFF9C27B0)
                                    } else {
                                        // An empty dot is shown in grey.
                                        Color(0xFF444444)
                                    },
                                    shape = RoundedCornerShape(50)
                                )
                                .border(
                                    width = 2.dp,
                                    color = if (index < enteredPin.value.length) {
                                        // The border follows the same length test as the fill.
                                        Color(0xFFAB47BC)
                                    } else {
                                        // The empty border is grey.
                                        Color(0xFF666666)
                                    },
                                    shape = RoundedCornerShape(50)
                                )
                        )
                    }
                }

                // This gap stays even when there is no error.
                Spacer(modifier = Modifier.height(spacingSize * 1.5f))

                // Error message
                errorMessage.value?.let {
                    // The error text has 16dp side padding here, against 24dp in the two-column
                    // layout.
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color(0xFFFF6B6B),
                        fontSize = bodyFontSize,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    // The spacer is half a unit and sits inside let, so it disappears with the
                    // error.
                    Spacer(modifier = Modifier.height(spacingSize / 2))
                }

                // Attempt counter
                Text(
                    text = "Intentos: ${failedAttempts.value}/5",
                    color = if (failedAttempts.value <= 2) {
                        // Attempt counts of 2 or less show red and bold, and from 3 the counter
                        // turns grey.
                        Color(0xFFFF6B6B)
                    } else {
                        // The counter falls back to grey text.
                        Color(0xFF888888)
                    },
                    fontSize = bodyFontSize,
                    fontWeight = if (failedAttempts.value <= 2) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )

                // Busy state
                if (isBusy.value) {
                    // The spinner only appears while isBusy is true.
                    Spacer(modifier = Modifier.height(spacingSize))
                    // This spinner is smaller than the two-column one, at 20dp with a 2dp stroke.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color(0xFF9C27B0),
                        strokeWidth = 2.dp
                    )
                }

                // Double spacing separates the status area from the keypad.
                Spacer(modifier = Modifier.height(spacingSize * 2))

                // This branch has its own remember slots. Switching between layouts discards one
                // branch's lambdas and builds the other's anew, capturing the holders passed at
                // that time.
                val onDigit: (Int) -> Unit = remember {
                    { digit ->
                        // Índice de tecla: el 0 ocupa la posición 11
                        selectedKey.value = when (digit) {
                            // 0 is written as 11, 1 to 9 are written as themselves, and anything
                            // else leaves selectedKey as it was.
                            0 -> 11
                            in 1..9 -> digit
                            else -> selectedKey.value
                        }
                        // The digit is handed on unchanged, including values outside 0..9.
                        handlePinInput(isBusy, enteredPin, errorMessage, digit)
                    }
                }
                // The on-screen clear reuses 10, the same code the Clear and Delete keys produce.
                val onClear: () -> Unit = remember {
                    {
                        // selectedKey 10 is the index written for the clear key.
                        selectedKey.value = 10
                        // The clear goes through handlePinInput with the same holders as the
                        // digits.
                        handlePinInput(isBusy, enteredPin, errorMessage, 10)
                    }
                }

                // Numeric Keypad
                PinKeypad(selectedKey.value, keypadButtonSize, keypadFontSize, spacingSize, onDigit, onClear)

                // verticalScroll comes before padding in this column's modifier, so the vertical
                // padding and this bottom spacer scroll with the content. This lets the keypad
                // scroll clear of the bottom edge.
                Spacer(modifier = Modifier.height(spacingSize * 2))
            }
        }
    }
}
