/*
 * Renders one movie category as its name over a horizontal row whose items come from
 * MovieRowBuilder. The row keeps its own category and movie index states, seeded from the screen's
 * selection and rebuilt whenever that selection changes. ScrollToCategoryEffect receives them with
 * this row's index and scroll state. MovieRowBuilder receives them too, along with the shared
 * categoryListState and the view model.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.viewmodel.MoviesUiState
import com.zalvatro.btv11.viewmodel.MoviesViewModel

/**
 * One category of the movies screen: its name over a row of movie cards. The row scrolls to the
 * selected movie while its category is the selected one.
 */
@Composable
fun MovieItem(
    uiState: MoviesUiState,
    isTV: Boolean,
    selectedMovie: Int,
    selectedCategory: Int,
    categoryIndex: Int,
    viewModel: MoviesViewModel,
    categoryListState: LazyListState,
    onMovieClick: (Movie) -> Unit
) {
    // Indexed directly, so categoryIndex must lie inside uiState.categories or this throws.
    val category = uiState.categories[categoryIndex]
    val rowState = rememberLazyListState()
    // Keyed on the incoming selection: a new value from the parent replaces the state, dropping
    // any writes made since.
    val categoryIndexState = remember(selectedCategory) { mutableIntStateOf(selectedCategory) }
    val movieIndexState = remember(selectedMovie) { mutableIntStateOf(selectedMovie) }

    // Runs in every row on each selection change; this row's own index is passed in for
    // comparison.
    LaunchedEffect(selectedCategory, selectedMovie) {
        // The trailing () invokes the effect object; isTV is passed negated.
        ScrollToCategoryEffect(categoryIndex, category, rowState, !isTV, categoryIndexState, movieIndexState)()
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (isTV) 8.dp else 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = category.nombre,
            color = Color.White,
            fontSize = if (isTV) 18.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = if (isTV) 24.dp else 16.dp)
        )
        Spacer(modifier = Modifier.height(if (isTV) 8.dp else 6.dp))
        // Sizes switch on isTV: 24 dp padding and 16 dp gaps on TV, 16 dp and 12 dp otherwise.
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = if (isTV) 24.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 12.dp),
            content = MovieRowBuilder(
                category, categoryIndex, !isTV, viewModel, categoryListState, onMovieClick,
                categoryIndexState, movieIndexState
            )
        )
    }
}
