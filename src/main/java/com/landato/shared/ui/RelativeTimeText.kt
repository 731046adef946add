package com.landato.shared.ui

import android.text.format.DateUtils
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import java.time.Instant

/** An ISO-8601 timestamp shown relative to now ("5 minutes ago"); nothing when it is missing. */
@Composable
fun RelativeTimeText(date: String?, style: TextStyle, color: Color) {
    val millis = date?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return
    Text(
        DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
        style = style,
        color = color,
    )
}
