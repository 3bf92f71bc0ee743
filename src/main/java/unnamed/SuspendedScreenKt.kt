/*
 * Shows a full-screen notice with a message, optional user and device details and a status line,
 * and calls onCheckStatus again and again on a timer. The countdown state is shared by a coroutine
 * loop and a key handler on the outer column. The loop steps the countdown and awaits each check.
 * Pressing Enter or the D-pad center key sets the countdown to 0, which cuts the current wait
 * short. Focus is requested once on entry so those keys reach the handler, and every pair of sizes
 * passes through responsiveDp or responsiveSp.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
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

import kotlinx.coroutines.delay

/**
 * A null userName or deviceId hides its row, and the whole details card is hidden when both are
 * null. Nothing here removes the screen: the check loop runs until this composable leaves the
 * composition, and leaving cancels the LaunchedEffect coroutines.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuspendedScreen(
    message: String,
    userName: String? = null,
    deviceId: String? = null,
    onCheckStatus: suspend () -> Unit
) {
    // The loop writes each step, and the key handler writes 0. The value is not drawn anywhere on
    // screen; only the loop's break check reads it.
    var countdown by remember { mutableStateOf(5) }
    // Remembered so the inner column keeps its scroll position across recompositions.
    val scrollState = rememberScrollState()
    // The screen takes the focus, so that OK reaches its key handler.
    val focusRequester = remember { FocusRequester() }
    // With Unit as the key this runs once on entry. It depends on the requester being attached
    // through the modifier chain below before focus is requested.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // With Unit as the key the loop starts once and is not restarted by new arguments. It keeps
    // calling the onCheckStatus captured at the first composition.
    LaunchedEffect(
        key1 = Unit,
        block = {
            // Count down once per second, then ask for the status again, forever
            while (true) {
                // Five downTo zero yields six values, so each round waits six seconds before the
                // check; OK sets the countdown to 0, which ends the round after the current second.
                // Because onCheckStatus is awaited inline, checks never overlap, and a slow
                // check pushes back the next countdown. An exception from onCheckStatus ends the
                // loop.
                for (i in 5 downTo 0 step 1) {
                    countdown = i
                    delay(timeMillis = 1000L)
                    // The check comes after the delay, so a press ends the round at the next
                    // second boundary. For example, a press 2.3 s into a round sets 0, the delay
                    // ends at 3 s, and the break triggers the check. A press during onCheckStatus
                    // is lost, because the next round sets the countdown back to 5.
                    if (countdown == 0) break
                }
                // Suspends until the check returns, so the next round's countdown starts only
                // after it.
                onCheckStatus()
            }
        }
    )

    // focusRequester comes before focusable, so the requester targets this column's focus node.
    // onKeyEvent then sees keys while the column holds focus. SpaceBetween puts the app bar on top
    // and the weighted content below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0xFF1A1A1A))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter)
                ) {
                    // Only KeyDown counts, so key-up events return false and pass on. Key repeats
                    // while held just write 0 again. Returning true consumes the press.
                    countdown = 0
                    true 
                } else false
            },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // The title content comes from SuspendedScreenSingletons.content(), and the bar height
        // follows the same responsive pair as the logo's height.
        TopAppBar(
            title = { SuspendedScreenSingletons.content() },
            modifier = Modifier.height(responsiveDp(50.dp, 40.dp)),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFD32F2F))
        )

        // weight(1f) gives this column the height left under the app bar. verticalScroll lets its
        // content scroll when it is taller than that space, as on small screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(responsiveDp(10.dp, 8.dp)))

            // Fit scales the drawable to fit inside the box without cropping.
            Image(
                painter = painterResource(id = AppDrawables.logo),
                contentDescription = "SuperTV Logo",
                modifier = Modifier
                    .height(responsiveDp(50.dp, 40.dp))
                    .width(responsiveDp(160.dp, 128.dp)),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(responsiveDp(15.dp, 12.dp)))

            Text(
                text = "Atención",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = responsiveDp(40.dp, 32.dp)),
                color = Color.White,
                fontSize = responsiveSp(20.sp, 16.sp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(responsiveDp(12.dp, 10.dp)))

            // The card appears when at least one detail is present. The inner checks then pick
            // which rows to show.
            if (userName != null || deviceId != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = responsiveDp(60.dp, 48.dp)),
                    shape = RoundedCornerShape(responsiveDp(8.dp, 6.dp)),
                    color = Color(0xFF333333),
                    border = BorderStroke(1.dp, Color(0xFF555555))
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(responsiveDp(12.dp, 10.dp)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (userName != null) {
                            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Text("Usuario: ", color = Color.White, fontSize = responsiveSp(14.sp, 12.sp), fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(userName, color = Color(0xFF4CAF50), fontSize = responsiveSp(14.sp, 12.sp), fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.height(responsiveDp(6.dp, 4.dp)))
                            // The divider follows the user row whenever userName is present, even
                            // when no device row follows it.
                            Divider(modifier = Modifier.padding(horizontal = 20.dp), thickness = 1.dp, color = Color(0xFF555555))
                            Spacer(modifier = Modifier.height(responsiveDp(6.dp, 4.dp)))
                        }

                        if (deviceId != null) {
                            Row(
                                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    "ID Dispositivo: ",
                                    color = Color(0xFFAAAAAA), fontSize = responsiveSp(12.sp, 10.sp), fontWeight = FontWeight.Bold
                                )
                                // Only the first 16 characters are shown, with no ellipsis. A
                                // 20-character id shows its first 16, and a shorter id is shown
                                // whole.
                                Text(
                                    text = deviceId.take(16),
                                    color = Color(0xFFAAAAAA), fontSize = responsiveSp(12.sp, 10.sp), fontWeight = FontWeight.Normal
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(responsiveDp(15.dp, 12.dp)))
            }

            // The leading byte of each color is alpha, so the fill (0x22) is far more transparent
            // than the border (0x66) over the same yellow.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = responsiveDp(40.dp, 32.dp)),
                shape = RoundedCornerShape(8.dp),
                color = Color(0x22FFCC00),
                border = BorderStroke(1.dp, Color(0x66FFCC00))
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFFFFCC00),
                    fontSize = responsiveSp(15.sp, 13.sp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = responsiveSp(20.sp, 18.sp)
                )
            }

            Spacer(modifier = Modifier.height(responsiveDp(20.dp, 15.dp)))

            // The spinner and its label are always shown. They do not reflect whether a check is
            // running at that moment.
            Column(modifier = Modifier.padding(bottom = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(responsiveDp(20.dp, 16.dp)),
                        color = Color(0xFF9C27B0),
                        strokeWidth = responsiveDp(2.dp, 1.5.dp)
                    )
                    Spacer(modifier = Modifier.width(responsiveDp(10.dp, 8.dp)))
                    Text("Verificando estado...", color = Color(0xFF9C27B0), fontSize = responsiveSp(13.sp, 11.sp), fontWeight = FontWeight.Medium)
                }
                Spacer(modifier = Modifier.height(responsiveDp(10.dp, 8.dp)))
                // "OK" here means the Enter and D-pad center keys handled by the outer column's
                // onKeyEvent.
                Text("Presiona OK para verificar ahora", color = Color(0xFF666666), fontSize = responsiveSp(11.sp, 9.sp), fontWeight = FontWeight.Normal, textAlign = TextAlign.Center)
            }
        }
    }
}
