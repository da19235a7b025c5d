/*
 * Shows a full-screen splash that fades and grows the logo and captions in, then calls the given
 * callback after a fixed wait. One boolean state flips from false to true inside a launched
 * effect, and two animated floats follow it. One float scales the logo from 0.75 to 1, and the
 * other raises alpha from 0 to 1, both over 900 ms. The effect waits 1800 ms in all before handing
 * control to the caller, so the finished screen stays still for about 900 ms.
 */
package com.privevia.player.presentation.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import com.privevia.player.R

@Composable
fun SplashScreen(
    onFinalizada: () -> Unit
) {

    // Starts false, so the first frame draws the logo small and invisible. Flipping it gives both
    // animations a target to move toward. Because it is remembered, recomposition does not reset
    // it and restart the fade.
    var iniciarAnimacao by remember {
        mutableStateOf(false)
    }

    // FastOutSlowInEasing makes the logo grow quickly at first and settle gently at full size.
    val escalaLogo by animateFloatAsState(
        targetValue = if (iniciarAnimacao) 1f else 0.75f,
        animationSpec = tween(
            durationMillis = 900,
            easing = FastOutSlowInEasing
        ),
        label = "escalaLogo"
    )

    // The logo and both captions share this value, so they fade in together. The progress
    // indicator and the bottom label do not use it, so they show at once.
    val transparencia by animateFloatAsState(
        targetValue = if (iniciarAnimacao) 1f else 0f,
        animationSpec = tween(
            durationMillis = 900
        ),
        label = "transparenciaLogo"
    )

    // Keyed on Unit, so it runs once while the composable stays in composition. If the screen
    // leaves before the delay ends, the coroutine is cancelled and onFinalizada is not called.
    LaunchedEffect(Unit) {
        iniciarAnimacao = true

        // Counted from when the flag is set, so the callback fires about 900 ms after both 900 ms
        // animations reach their targets.
        delay(1800)

        onFinalizada()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF030810),
                        Color(0xFF081827),
                        Color(0xFF10334C)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            Image(
                painter = painterResource(R.drawable.izy_tv_logo),
                contentDescription = "Izy TV",
                modifier = Modifier
                    .size(260.dp)
                    .scale(escalaLogo)
                    .alpha(transparencia),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = "IZY PLAYER",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.alpha(transparencia)
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "SEU MELHOR STREAMING TV",
                color = Color(0xFF29B6F6),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.alpha(transparencia)
            )

            Spacer(modifier = Modifier.height(35.dp))

            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFF29B6F6),
                strokeWidth = 3.dp
            )
        }

        // Aligned to the bottom of the Box apart from the centered column. The 28 dp padding lifts
        // it off the edge.
        Text(
            text = "IZY TV",
            color = Color.Gray,
            fontSize = 11.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp)
        )
    }
}
