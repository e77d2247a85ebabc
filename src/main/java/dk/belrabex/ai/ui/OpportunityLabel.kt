/*
 * Draws a small bold 9sp text label with 13dp horizontal and 8dp vertical padding.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the color depends on active: black when true, G82Text when false. The text is shown exactly
 * as passed in.
 */
@Composable
fun Label(active: Boolean, text: String) { Text(text, modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp), color = if (active) Color.Black else G82Text, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
