package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Series

/** Lazy list item content that shows one recently watched series as a continue-watching card. */
class HomeSeriesItem(
	private val items: List<Series>,
	private val compactMode: Boolean,
	private val lifecycleOwner: LifecycleOwner,
	private val context: Context,
	private val recentSeriesSelected: MutableState<Series?>,
	private val pinAction: MutableState<com.privevia.player.presentation.navigation.PinActionRequest?>,
	private val authorizedKey: MutableState<com.privevia.player.presentation.navigation.AuthorizedElementKey?>,
	private val pinToken: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
	override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
		sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
		var changed = changed
		// Bits 1–2 hold the scope's change state; when neither is set, ask the composer and record
		// 4 (changed) or 2 (same).
		if ((changed and 6) == 0) {
			changed = changed or if (composer.changed(scope)) 4 else 2
		}
		// Index uses the same scheme in bits 4–5: 32 changed, 16 same.
		if ((changed and 0x30) == 0) {
			changed = changed or if (composer.changed(index)) 32 else 16
		}
		// The body is skipped only when the masked bits equal 146, with scope and index both
		// recorded as unchanged. The previous output is then kept.
		if (composer.shouldExecute(changed and 0x93 != 146, changed and 1)) {
			if (isTraceInProgress()) {
				traceEventStart(
					802480018,
					changed,
					-1,
					"androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
				)
			}
			val series = items[index]
			// Must stay paired with endReplaceGroup below, or the group structure breaks.
			composer.startReplaceGroup(235040936)
			sourceInformation(composer, "CN(serie)*2958@101876L86,2952@101566L422:HomeScreen.kt#yp4hh6")
			val name = series.name
			val posterUrl = series.posterUrl
			sourceInformationMarkerStart(composer, 1531612203, "CC(remember):HomeScreen.kt#9igjgp")
			// Recreate the click handler only when the owner, context or series changes.
			val invalid =
				composer.changedInstance(lifecycleOwner) or
					composer.changedInstance(context) or
					composer.changed(series)
			var remembered = composer.rememberedValue()
			// Empty means nothing was stored yet, as on first composition.
			if (invalid || remembered === Composer.Empty) {
				remembered =
					RecentSeriesClick(
						series,
						context,
						recentSeriesSelected,
						lifecycleOwner,
						pinAction,
						authorizedKey,
						pinToken,
					)
				composer.updateRememberedValue(remembered)
			}
			@Suppress("UNCHECKED_CAST")
			val onClick = remembered as () -> Unit
			sourceInformationMarkerEnd(composer)
			CardContinuarAssistindo(
				name = name,
				posterUrl = posterUrl,
				genre = "SÉRIE",
				compactMode = compactMode,
				progress = 0f,
				onClick = onClick,
				composer = composer,
				changed = 24960,
				defaults = 0,
			)
			composer.endReplaceGroup()
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		} else {
			composer.skipToGroupEnd()
		}
	}
}
