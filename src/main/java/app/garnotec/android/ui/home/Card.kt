package app.garnotec.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.hairline

/** The card surface the screens share: rounded by [radius], filled and edged with a hairline. */
fun Modifier.card(radius: Dp): Modifier {
    val shape = RoundedCornerShape(radius)
    return clip(shape).background(card, shape).border(1.dp, hairline, shape)
}
