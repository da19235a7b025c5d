package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

// Default content type for a movie item: none.
val FilmesKeyPadrao: (Movie) -> Any? = { null }
