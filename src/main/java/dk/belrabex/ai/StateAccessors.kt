package dk.belrabex.ai

import androidx.compose.runtime.State

// The sync effects read their state through these, each the State's current value.
fun <T> marketState(delegate: State<T>): T = delegate.value
fun <T> tradingState(delegate: State<T>): T = delegate.value
fun <T> intelligenceState(delegate: State<T>): T = delegate.value
fun <T> swingState(delegate: State<T>): T = delegate.value
fun <T> globalResearchState(delegate: State<T>): T = delegate.value
