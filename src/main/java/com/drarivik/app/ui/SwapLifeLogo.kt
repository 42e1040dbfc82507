package com.drarivik.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.drarivik.app.R

/**
 * The SWAP Life logo at the given size (a placeholder image).
 */
@Composable
fun SwapLifeLogo(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.swap_life_logo),
        contentDescription = "SWAP Life",
        modifier = modifier.size(size),
    )
}
