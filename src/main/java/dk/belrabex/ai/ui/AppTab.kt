/*
 * Lists the five tab values Home, Markets, Signals, Trade and More as an enum.
 */
package dk.belrabex.ai.ui

enum class AppTab { Home, Markets, Signals, Trade, More }
