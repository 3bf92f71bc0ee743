/*
 * Lays out the live TV screen body: a category tab bar, an EPG grid for the given category when
 * that category is not null, and a controls bar. The class holds no state itself. It reads and
 * writes MutableState objects supplied by the caller, and only the companion helpers change them.
 * Choosing a category resets the channel index, focusing a channel sets the group to CHANNELS,
 * clicking a channel records it as playing and sets MINI mode, and the controls toggle switches
 * between MINI and EXPANDED.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvatro.btv11.data.models.ChannelCategory
import com.zalvatro.btv11.viewmodel.LiveTVUiState

/**
 * Contenido principal de la pantalla de TV en Vivo
 *
 * Muestra la barra de categorías, el grid EPG y la barra de controles.
 */
class LiveTVScreenContent(
    private val isCompact: Boolean,
    private val category: ChannelCategory?,
    private val uiState: State<LiveTVUiState>,
    private val categoryIndexState: MutableState<Int>,
    private val channelIndexState: MutableState<Int>,
    private val listState: LazyListState,
    private val playingCategoryState: MutableState<Int>,
    private val playingChannelState: MutableState<Int>,
    private val groupState: MutableState<ContentFilter>,
    private val modeState: MutableState<PlayerMode>
) {
    /**
     * Each helper writes only the states passed to it, so any composable reading those states sees
     * the change on its next recomposition.
     */
    companion object {
        /**
         * Resetea el estado cuando se recibe un clic en una categoría
         */
        private fun resetSelection(
            indexState: MutableState<Int>,
            channelState: MutableState<Int>,
            index: Int
        ) {
            indexState.value = index
            // Because the channel is reset to 0, a new category always starts at its first
            // channel: choosing tab 3 while channel 7 is selected gives category 3, channel 0.
            channelState.value = 0
        }

        /**
         * Guarda el canal pulsado y la categoría actual, y pasa el reproductor a modo MINI
         */
        private fun playClickedChannel(
            playingChannelState: MutableState<Int>,
            categoryIndexState: MutableState<Int>,
            playingCategoryState: MutableState<Int>,
            modeState: MutableState<PlayerMode>,
            index: Int
        ) {
            // Records the clicked row and the category it came from, which playingChannelIndex
            // compares later.
            playingChannelState.value = index
            // The selected category is read at click time, so the playing pair stays fixed when
            // the user later moves to another tab.
            playingCategoryState.value = categoryIndexState.value
            modeState.value = PlayerMode.MINI
        }

        /**
         * Cambia el modo del reproductor entre MINI y EXPANDED
         */
        private fun switchPlayerMode(
            modeState: MutableState<PlayerMode>
        ) {
            // MINI becomes EXPANDED, and any other mode becomes MINI.
            modeState.value = if (modeState.value == PlayerMode.MINI) PlayerMode.EXPANDED else PlayerMode.MINI
        }

        /**
         * Guarda el canal seleccionado y pasa el foco a la lista de canales
         */
        private fun showChannelsTab(
            indexState: MutableState<Int>,
            groupState: MutableState<ContentFilter>,
            index: Int
        ) {
            indexState.value = index
            // Setting CHANNELS also hides the controls bar, which is shown only while the group is
            // CONTROLS.
            groupState.value = ContentFilter.CHANNELS
        }
    }

    /**
     * As a member extension on AnimatedVisibilityScope, this can be called only with that scope as
     * its receiver.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (isCompact) 8.dp else 12.dp,
                    vertical = 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Barra de categorías
            CategoryTabs(
                categories = uiState.value.categories,
                selectedIndex = categoryIndexState.value,
                isCompact = isCompact,
                onCategorySelected = remember {
                    { index: Int -> resetSelection(categoryIndexState, channelIndexState, index) }
                }
            )

            // Grid EPG
            if (category != null) {
                val contenido = category.contenido
                // playingChannelIndex is -1 unless the category on screen is the one playback
                // started from. For example, playing channel 4 of category 1 while category 2 is
                // shown passes -1, so no row is marked as playing.
                ModernEPGGrid(
                    contenido = contenido,
                    selectedChannelIndex = channelIndexState.value,
                    playingChannelIndex =
                        if(playingCategoryState.value == categoryIndexState.value)
                            playingChannelState.value
                        else -1,
                    listState = listState,
                    isCompact = isCompact,
                    onChannelFocused = remember {
                        { index: Int -> showChannelsTab(channelIndexState, groupState, index) }
                    },
                    onChannelClick = remember {
                        { index: Int ->
                            playClickedChannel(playingChannelState, categoryIndexState, playingCategoryState, modeState, index)
                        }
                    }
                )
            }

            // Barra de controles
            LiveTVControlsBar(
                visible = groupState.value == ContentFilter.CONTROLS,
                isCompact = isCompact,
                onToggle = remember {
                    { switchPlayerMode(modeState) }
                }
            )
        }
    }


}
