package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Sizes for two kinds of screen: the first value on a TV of at least 1280 x 720 dp, the second,
 * compact one below it (the same test as the screens' isCompact / isSmallTv).
 */
object ResponsiveSizes {
    @Composable
    fun isCompact(): Boolean {
        val configuration = LocalConfiguration.current
        return configuration.screenWidthDp < 1280 || configuration.screenHeightDp < 720
    }

    @Composable
    fun responsiveDp(normal: Dp, compact: Dp): Dp = if (isCompact()) compact else normal

    @Composable
    fun responsiveSp(normal: TextUnit, compact: TextUnit): TextUnit = if (isCompact()) compact else normal
}

@Composable
fun responsiveDp(normal: Dp, compact: Dp): Dp = ResponsiveSizes.responsiveDp(normal, compact)

@Composable
fun responsiveSp(normal: TextUnit, compact: TextUnit): TextUnit = ResponsiveSizes.responsiveSp(normal, compact)
