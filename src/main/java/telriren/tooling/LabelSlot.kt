package telriren.tooling

/**
 * Names the two label slots: title and decorators.
 */
private enum class LabelSlot {
    Title,
    Decorators
}
