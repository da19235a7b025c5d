package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel

// Default content type for a channel item: none.
val CanaisKeyPadrao: (Channel) -> Any? = { null }
