/*
 * Lists the two account modes a value can take: PAPER and LIVE.
 */
package dk.belrabex.ai.data

enum class AccountMode {
    PAPER,
    LIVE
}
