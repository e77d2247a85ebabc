/*
 * Builds a Danish fallback chat reply from sections of a plain-text context, without any model
 * call. Quant rows are parsed from one section, and a few are picked based on the question.
 * Scanner lines from another section are added when there is no BUY. Every reply ends with the
 * same confidence disclaimer.
 */
package dk.belrabex.ai.data

// Fallback chat answer for when cloud AI can't be used. Instead of a bare error,
// the chat gets a best-effort read built from the local model rows in the
// context, plainly labelled as a local analysis (no LLM).
fun localChatAnswer(question: String, context: String, quotaExceeded: Boolean): String {
    val reason = if (quotaExceeded) {
        "Cloud-AI har nået dagens kvote. Her er en lokal analyse ud fra appens data:"
    } else {
        "Cloud-AI er ikke tilgængelig lige nu. Her er en lokal analyse ud fra appens data:"
    }
    // A missing start marker gives an empty string and so no rows, while a missing end marker
    // keeps the rest of the context.
    val quantText = context.substringAfter("LOCAL QUANT + VALIDATED LEVELS/RISKS:", "").substringBefore("SWING MODEL:")
    // Only lines shaped like "ETH: SELL confidence=40" are kept, here as (ETH, SELL, 40); all
    // other lines are dropped.
    val rows = quantText.lines().mapNotNull { line ->
        Regex("^([A-Z0-9]+): (BUY|HOLD|SELL) confidence=([0-9]+)")
            .find(line.trim())
            ?.let { Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3].toInt()) }
    }
    val buys = rows.filter { it.second == "BUY" }.sortedByDescending { it.third }
    // This is a substring check in row order, so the first listed symbol found in the question
    // wins.
    val asked = rows.firstOrNull { question.contains(it.first, ignoreCase = true) }
    // An asked symbol is shown alone, even when it is not a BUY.
    val selected = when {
        asked != null -> listOf(asked)
        buys.isNotEmpty() -> buys.take(3)
        else -> rows.sortedByDescending { it.third }.take(3)
    }
    val analyses = selected.joinToString("\n") { (symbol, action, confidence) ->
        val descriptor = when (action) {
            "BUY" -> "købssignal"
            "SELL" -> "salgssignal"
            else -> "afvent – intet bekræftet køb"
        }
        "$symbol: $descriptor. Model-confidence $confidence%."
    }
    val scanner = context.substringAfter("SCANNER CANDIDATES:", "").substringBefore("PAPER ACCOUNT:").trim()
    val scannerRows = scanner.lines().filter { it.isNotBlank() }.take(3)

    return buildString {
        append(reason)
        if (buys.isEmpty()) append("\nIngen bekræftet BUY i de aktuelle analyser.")
        if (analyses.isNotBlank()) append("\n\n").append(analyses)
        // Scanner lines stand in only when no BUY row was parsed.
        if (buys.isEmpty() && scannerRows.isNotEmpty()) {
            append("\n\nBedste kandidater til nærmere kontrol:\n")
            append(scannerRows.joinToString("\n"))
        }
        if (rows.isEmpty() && scannerRows.isEmpty()) {
            append("\nDer mangler analyse-data. Vent på markedsscanneren.")
        }
        append("\n\nSignalernes confidence er en modelscore, ikke en dokumenteret gevinstchance. ")
        append("Se entry, bid/ask og risiko på Trade-siden.")
    }
}
