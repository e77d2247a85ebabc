/*
 * Holds chat screen state, starting with the greeting that the repository leaves out of sent
 * history.
 */
package dk.belrabex.ai.data

data class G82ChatUiState(
    val messages: List<G82ChatMessage> = listOf(
        G82ChatMessage(
            role = "assistant",
            text = "Hej! Jeg er G82 AI. Jeg forklarer markedet, signalerne og de bedste kandidater. Hvad vil du vide?"
        )
    ),
    val sending: Boolean = false,
    val error: String? = null
)
