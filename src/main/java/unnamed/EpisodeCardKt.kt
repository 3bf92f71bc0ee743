/*
 * Draws one fixed-size episode tile. The poster fills a 200 by 120 dp rounded box, with a dark
 * vertical gradient laid over it. A column on top holds the temporada and capitulo labels at the
 * top edge, the episode nombre near the bottom and, when requested, a progress bar. Selection
 * changes only the border and the weight of the name, and a tap anywhere on the card calls
 * onClick.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvatro.btv11.data.models.Episode

@Composable
fun EpisodeCard(
    episode: Episode,
    posterUrl: String,
    isSelected: Boolean,
    showProgress: Boolean = false,
    progress: Float = 0f,
    onClick: () -> Unit
) {
    // Selection shows through both colour and width: a selected card gets a 3 dp purple border,
    // and any other card gets a thin 1.5 dp grey one.
    val borderColor = if (isSelected) Color(0xFFAB47BC) else Color(0xFF404040)
    val borderWidth = if (isSelected) 3.dp else 1.5.dp

    // clip comes before border and background, so the poster and overlay are cut to the same 8 dp
    // corners the border follows. clickable sits on the outer box, so the whole card is the tap
    // target.
    Box(modifier = Modifier.width(200.dp).height(120.dp).clip(RoundedCornerShape(8.dp)).border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(8.dp)).background(Color.Black).clickable(onClick = onClick), contentAlignment = Alignment.TopStart) {
        // Crop scales the poster to cover the whole card and cuts off whatever overflows. The
        // episode name also serves as the image's accessibility description.
        AsyncImage(model = posterUrl, contentDescription = episode.nombre, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // This overlay is drawn above the image. Its alpha rises from 0.5 at the top to 0.85 at
        // the bottom, so it is darkest behind the name.
        Box(modifier = Modifier.fillMaxSize().background(brush = Brush.verticalGradient(colors = listOf(Color.Black.copy(alpha = 0.5f), Color.Black.copy(alpha = 0.7f), Color.Black.copy(alpha = 0.85f)))))
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(text = "T${episode.temporada}", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(text = "C${episode.capitulo}", color = Color(0xFFAB47BC), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes all free height, which pushes the name, the optional bar
            // and the bottom spacer to the lower edge of the card.
            Spacer(modifier = Modifier.weight(1f))
            // Long names stop at two lines and end with an ellipsis.
            Text(text = episode.nombre, color = Color.White, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 12.dp), textAlign = TextAlign.Start)
            // The bar appears only when it is requested and there is some progress. A value of 0
            // or below hides it even if showProgress is true.
            if (showProgress && progress > 0f) {
                Spacer(modifier = Modifier.height(6.dp))
                LinearProgressIndicator(progress = { clampProgress(progress) }, modifier = Modifier.fillMaxWidth().height(4.dp).padding(horizontal = 12.dp), color = Color(0xFF9C27B0), trackColor = Color.White.copy(alpha = 0.3f))
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * coerceIn keeps the bar within its range: -0.2 becomes 0, and 1.4 becomes 1, which draws a full
 * bar.
 */
private fun clampProgress(progress: Float): Float = progress.coerceIn(0f, 1f)
