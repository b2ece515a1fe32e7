/*
 * Outcomes returned by trySelectDetailed for one selection attempt.
 */
package select

enum class TrySelectResult {
    SUCCESSFUL,
    REREGISTER,
    CANCELLED,
    ALREADY_SELECTED
}
