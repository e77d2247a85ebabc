package dk.belrabex.ai.ui

// The lowercase names the Pulse pieces use for the Theme.kt palette, and the nearest Theme colour
// for the few names Theme.kt lacks.
val bg = Bg
val bgDeep = BgDeep
val surface = Surface
val surface2 = Surface2
val surface3 = Surface3
val green = Green
val greenSoft = GreenSoft
val red = Red
val amber = Amber
val blue = Blue
val purple = Purple
val divider = Divider
val textPrimary = TextPrimary
val textSecondary = TextSecondary
/**
 * These six names have no Theme colour of their own and reuse one, so they follow any change to
 * Purple, Green, GreenSoft, TextSecondary, Divider or Surface3.
 */
val violet = Purple
val accent = Green
val accentSoft = GreenSoft
val textMuted = TextSecondary
val CardBorder = Divider
val CardLayer = Surface3
