/*
 * Reacts only to the stop of one captured activity. The session is locked and any pending category
 * is dropped. If parental control is enabled and the open category is adult, its loading job is
 * cancelled, its film state is reset and restaurarCategoriaToken is incremented. Every other
 * lifecycle callback does nothing, and CarregamentoDisposableEffect unregisters this callback on
 * dispose.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.privevia.player.data.ParentalControlManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie

import kotlinx.coroutines.Job

class MovieScreenCallback(
    private val activity: Activity,
    private val context: Context,
    private val categoriaPendente: MutableState<Category?>,
    private val categoriaAberta: MutableState<Category?>,
    private val carregamento: MutableState<Job?>,
    private val filmes: MutableState<List<Movie>>,
    private val carregandoFilmes: MutableState<Boolean>,
    private val restaurarCategoriaToken: MutableIntState
) : Application.ActivityLifecycleCallbacks {

    // Leaving the screen locks the session and closes an open adult category.
    override fun onActivityStopped(stopped: Activity) {
        // Registered callbacks hear about every activity, so stops from other activities are
        // ignored.
        if (stopped == activity) {
            ParentalControlManager.lockSession()
            categoriaPendente.value = null
            if (ParentalControlManager.isEnabled(context) &&
                ParentalControlManager.isAdultContent(categoriaAberta.value?.name)
            ) {
                // Cancelling the job, emptying filmes and clearing carregandoFilmes leaves no
                // adult list or loading flag behind once the category is closed.
                carregamento.value?.cancel()
                filmes.value = emptyList()
                carregandoFilmes.value = false
                categoriaAberta.value = null
                restaurarCategoriaToken.intValue++
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    override fun onActivityStarted(activity: Activity) = Unit
}
