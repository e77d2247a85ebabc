/*
 * Enumerates six tab values, adding Chat and Opportunities and leaving out Signals.
 */
package dk.belrabex.ai.ui

enum class G82Tab { Home, Markets, Trade, Chat, More, Opportunities }
