package ev.mana.launcher.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to page 1, the home page.
 */
internal class PagerScrollToHome(private val pagerState: PagerState) {
    /**
     * Pager pages are counted from 0, so index 1 is the second page.
     */
    suspend operator fun invoke() = pagerState.animateScrollToPage(1)
}
