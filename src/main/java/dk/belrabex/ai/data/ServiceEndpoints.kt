package dk.belrabex.ai.data

/**
 * Base addresses of the services the app calls. A JVM system property points each at another host
 * (the replacements in stubs/ on this machine, say); the original address is the default.
 */
object ServiceEndpoints {
    val market: String get() = System.getProperty("g82.market.url", "https://biquote.io")
    val globalResearch: String get() = System.getProperty("g82.global.url", "https://api.example/v1/global")
    val chat: String get() = System.getProperty("g82.chat.url", "https://chat-service.example/v1/chat")
}
