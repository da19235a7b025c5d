/*
 * Draws a stateless, full-screen activation prompt: a heading, an instruction, a fixed site
 * address, the activation code in a rounded panel, and a status line. Both shown values come from
 * the caller, and the screen holds no state and handles no input. The code panel uses large type
 * only for six-character codes and shows a placeholder when the code is blank.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callers that pass only the code get the default waiting message.
 */
@Composable
fun ActivationScreen(
    codigo: String,
    mensagem: String = "Aguardando ativação..."
) {
    // A vertical three-stop gradient fills the whole screen, and contentAlignment centres the
    // column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF050A12),
                        Color(0xFF081827),
                        Color(0xFF10334C)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 40 dp horizontal padding keeps text off the screen edges, and every child is stacked
        // and centred horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "IZY PLAYER",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = "ATIVE SEU DISPOSITIVO",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "http://player.example/siteoficial/",
                color = Color(0xFF29B6F6),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "Código de ativação:",
                color = Color.LightGray,
                fontSize = 16.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            // widthIn keeps the panel between 400 and 900 dp wide. A short code still gets a wide
            // box, and a long string stops growing at 900 dp and wraps.
            Box(
                modifier = Modifier
                    .widthIn(min = 400.dp, max = 900.dp)
                    .background(
                        Color(0xFF111C2B),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // A blank or whitespace-only codigo shows the placeholder. The size is picked from
                // codigo's own length, so a code of exactly six characters gets 42 sp and any
                // other length gets 18 sp. For example, six spaces show the placeholder at 42 sp,
                // while a twenty-character message drops to 18 sp.
                Text(
                    text = if (codigo.isBlank()) "SEM VALOR" else codigo,
                    color = Color.White,
                    fontSize = if (codigo.length == 6) 42.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The status line sits under the panel and is centred so that multi-line messages line
            // up with the column.
            Text(
                text = mensagem,
                color = Color.LightGray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
