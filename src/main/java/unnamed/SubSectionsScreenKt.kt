/*
 * Shows a full-screen list of subsections that can be driven by a D-pad or remote, and reports the
 * chosen subsection through a callback. SubSectionsScreen sorts the incoming SubSection list,
 * turns each one into a Category, and holds one selected index that both the key handler and the
 * card clicks write to. With three or fewer categories, CenteredSubSections lays out fixed
 * SmallImageCategoryCard tiles in a row; with more, CategoryCarousel is used instead. The compact
 * flag is worked out once from the screen size and passed down, so that every size choice in the
 * layout switches together.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.zalvatro.btv11.data.models.SubSection

/**
 * Keeps selectedIndex in sync across key presses and clicks. Both paths end in the same call,
 * onSubSectionClick(name, type, api), so the caller sees no difference between Enter and a tap.
 */
@Composable
fun SubSectionsScreen(
    sectionName: String,
    subsections: List<SubSection>,
    onBack: () -> Unit,
    onSubSectionClick: (String, String, String) -> Unit,
) {
    // The index is not reset when subsections changes. A shorter list can therefore leave it out
    // of range, which is why the Enter branch reads it with getOrNull.
    val selectedIndex = remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp

    val screenHeightDp = configuration.screenHeightDp
    // Compact when either dimension is below 720p in dp. For example, 960x540 is compact, while
    // 1280x720 is not, because neither comparison is true.
    val isCompact = screenWidthDp < 1280 || screenHeightDp < 720

    // The list is rebuilt only when subsections changes. It is sorted by order first, so index 0
    // and the arrow-key positions follow that order and not the incoming list order.
    val categories = remember(subsections) {
        subsections.sortedBy { it.order }.map { subsection ->
            Category(
                tipo = subsection.cve,
                name = subsection.name,
                logo = subsection.logoUrl,
                type = subsection.type,
                order = "0",
                api = subsection.api,
                icon = getCategoryIcon(subsection.type),
                color = getCategoryColor(subsection.type)
            )
        }
    }

    // Runs once, on first composition. The Column only gets key events while it has focus, so
    // without this request no D-pad input would reach the handler below.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // focusRequester is placed before focusable so that the requester attaches to this Column's
    // own focus target.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && categories.isNotEmpty()) {
                    when (keyEvent.key) {
                        Key.DirectionRight -> {
                            // Right stops at the last item and does not wrap. With 5 categories
                            // and index 4, the index stays 4.
                            val newIndex = if (selectedIndex.value < categories.size - 1) selectedIndex.value + 1 else selectedIndex.value
                            selectedIndex.value = newIndex
                            true
                        }
                        Key.DirectionLeft -> {
                            // Left stops at 0 in the same way, so the index always stays within
                            // 0..size-1 for the current list.
                            val newIndex = if (selectedIndex.value > 0) selectedIndex.value - 1 else selectedIndex.value
                            selectedIndex.value = newIndex
                            true
                        }
                        Key.Enter, Key.DirectionCenter -> {
                            // getOrNull makes Enter do nothing when the index no longer points at
                            // a category.
                            categories.getOrNull(selectedIndex.value)?.let { category ->
                                onSubSectionClick(category.name, category.type, category.api)
                            }
                            true
                        }
                        Key.Back, Key.Escape -> {
                            onBack()
                            true
                        }
                        else -> false
                    }
                } else {
                    // Key-up events and presses on an empty list are not consumed here.
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The app bar's Back arrow calls the same onBack as the Back and Escape keys.
        TopAppBar(
            title = {
                Text(
                    text = sectionName,
                    color = Color.White,
                    fontSize = if (isCompact) 13.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            modifier = Modifier.height(if (isCompact) 40.dp else 50.dp),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier.size(if (isCompact) 20.dp else 24.dp),
                        tint = Color.White
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF6A1B9A)
            )
        )

        Spacer(modifier = Modifier.height(if (isCompact) 8.dp else 10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isCompact) 60.dp else 90.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(AppDrawables.logo),
                contentDescription = "SuperTV Logo",
                modifier = Modifier
                    .height(if (isCompact) 48.dp else 75.dp)
                    .fillMaxWidth(if (isCompact) 0.25f else 0.3f),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(if (isCompact) 30.dp else 50.dp))

        Text(
            text = "Selecciona una opción",
            color = Color.White,
            fontSize = if (isCompact) 16.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = if (isCompact) 30.dp else 48.dp)
        )

        Spacer(modifier = Modifier.height(if (isCompact) 15.dp else 20.dp))

        // Both layouts read and write the same selectedIndex. Key navigation therefore works the
        // same way whichever layout is shown.
        if (categories.size <= 3) {
            CenteredSubSections(
                categories = categories,
                selectedIndex = selectedIndex.value,
                onCategorySelected = { index -> selectedIndex.value = index },
                onCategoryClick = { category ->
                    onSubSectionClick(category.name, category.type, category.api)
                },
                isCompact = isCompact
            )
        } else {
            CategoryCarousel(
                categories = categories,
                selectedIndex = selectedIndex.value,
                onCategorySelected = { index -> selectedIndex.value = index },
                onCategoryClick = { category ->
                    onSubSectionClick(category.name, category.type, category.api)
                }
            )
        }

        Spacer(modifier = Modifier.height(if (isCompact) 45.dp else 70.dp))
    }
}

/**
 * Lays out all categories in one centered row inside a fixed-height box. It does not scroll, so it
 * is meant for the small counts chosen by the caller.
 */
@Composable
fun CenteredSubSections(
    categories: List<Category>,
    selectedIndex: Int,
    onCategorySelected: (Int) -> Unit,
    onCategoryClick: (Category) -> Unit,
    isCompact: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isCompact) 280.dp else 400.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.wrapContentWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (isCompact) 16.dp else 24.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tap first moves the selection to the tapped card and only then calls the click
            // callback. The highlight therefore matches what was opened.
            categories.forEachIndexed { index, category ->
                SmallImageCategoryCard(
                    category = category,
                    isSelected = index == selectedIndex,
                    onClick = {
                        onCategorySelected(index)
                        onCategoryClick(category)
                    },
                    isCompact = isCompact
                )
            }
        }
    }
}

/**
 * Draws one tile: a logo loaded from category.logo above a name of up to two lines. Selection is
 * shown only through background and border color.
 */
@Composable
fun SmallImageCategoryCard(
    category: Category,
    isSelected: Boolean,
    onClick: () -> Unit,
    isCompact: Boolean
) {

    val cardWidth = if (isCompact) 140.dp else 200.dp
    val cardHeight = if (isCompact) 170.dp else 240.dp
    val cardPadding = if (isCompact) 10.dp else 12.dp
    val cornerRadius = if (isCompact) 10.dp else 12.dp
    val selectedBorderWidth = if (isCompact) 2.dp else 3.dp
    val labelFontSize = if (isCompact) 12.sp else 14.sp

    Column(
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight)
            .background(
                color = if (isSelected) {
                    // The selected tile uses its category color at 30% alpha for the fill and at
                    // full strength for the border. Unselected tiles use a faint white fill and a
                    // zero-width border.
                    category.color.copy(alpha = 0.3f)
                } else {
                    Color.White.copy(alpha = 0.1f)
                },
                shape = RoundedCornerShape(cornerRadius)
            )
            .border(
                width = if (isSelected) selectedBorderWidth else 0.dp,
                color = if (isSelected) category.color else Color.Transparent,
                shape = RoundedCornerShape(cornerRadius)
            )
            .clickable(onClick = onClick)
            .padding(cardPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives the logo all the height left after the spacer and the label, so a
        // longer name makes the logo smaller instead of overflowing the fixed card height.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(if (isCompact) 10.dp else 15.dp),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = category.logo,
                contentDescription = category.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        Spacer(modifier = Modifier.height(if (isCompact) 6.dp else 8.dp))

        Text(
            text = category.name,
            color = Color.White,
            fontSize = labelFontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Matching ignores case, and singular and plural forms both match. For example, "Movies" and
 * "movie" get the same icon, while any unlisted type, including an empty string, falls through to
 * the last branch.
 */
private fun getCategoryIcon(type: String) = when (type.lowercase()) {
    "movies", "movie" -> "🎬"
    "series", "serie" -> "📺"
    "livetv", "live" -> "📡"
    "sports", "sport" -> "⚽"
    "kids" -> "👶"
    "news" -> "📰"
    "music" -> "🎵"
    else -> "📱"
}

// Every category type currently maps to the same accent color.
private fun getCategoryColor(type: String) = when (type.lowercase()) {
    "movies", "movie" -> Color(0xFF9C27B0)
    "series", "serie" -> Color(0xFF9C27B0)
    "livetv", "live" -> Color(0xFF9C27B0)
    "sports", "sport" -> Color(0xFF9C27B0)
    "kids" -> Color(0xFF9C27B0)
    else -> Color(0xFF9C27B0)
}
