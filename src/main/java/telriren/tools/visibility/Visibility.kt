/*
 * Visible-or-hidden flag, and an interface for state that exposes it.
 */
package telriren.tools.visibility

enum class Visibility { Visible, Hidden }

interface VisibilityState {
    val visibility: Visibility
}
