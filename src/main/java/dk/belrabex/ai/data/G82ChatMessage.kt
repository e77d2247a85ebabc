package dk.belrabex.ai.data

import java.util.UUID

/**
 * One chat line; the id is the list key and role is "user" or "assistant".
 */
data class G82ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
)
