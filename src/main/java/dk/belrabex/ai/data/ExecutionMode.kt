package dk.belrabex.ai.data

/**
 * Who trades: the user alone, the AI proposing, the AI trading, or a short rapid burst the engine
 * switches on by itself.
 */
enum class ExecutionMode { MANUAL, SEMI_AUTO, FULL_AUTO, RAPID_AUTO }
