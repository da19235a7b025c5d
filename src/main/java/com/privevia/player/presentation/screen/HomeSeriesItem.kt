package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Series

/** Lazy list item content that shows one recently watched series as a continue-watching card. */
class HomeSeriesItem(
	private val items: List<Series>,
	private val compactMode: Boolean,
	private val lifecycleOwner: LifecycleOwner,
	private val context: Context,
	private val recentSeriesSelected: MutableState<Series?>,
	private val pinAction: MutableState<(() -> Unit)?>,
	private val authorizedKey: MutableState<String?>,
	private val pinToken: MutableIntState,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val series = items[index]
		// Recreate the click handler only when the owner, context or series changes.
		val onClick = remember(lifecycleOwner, context, series) {
			AbrirSerieRecenteHome(
				series,
				context,
				recentSeriesSelected,
				lifecycleOwner,
				pinAction,
				authorizedKey,
				pinToken,
			)
		}
		CardContinuarAssistindo(
			titulo = series.name,
			imageUrl = series.posterUrl,
			tipo = "SÉRIE",
			modoCompacto = compactMode,
			progresso = 0f,
			onClick = onClick,
		)
	}
}
