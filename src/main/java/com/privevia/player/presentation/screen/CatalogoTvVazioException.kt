/*
 * Carries no message or cause, so only its type identifies it when caught.
 */
package com.privevia.player.presentation.screen

internal class CatalogoTvVazioException : Exception()
