package telriren.editors.utils

/** The state of a row form's submission. */
sealed interface Submission {
    /**
     * The only case that the shown code defines.
     */
    data object Pending : Submission
}
