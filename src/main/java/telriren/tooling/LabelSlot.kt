/*
 * Enumerates two slot keys, Title and Decorators, with no attached data.
 */
package telriren.tooling

internal enum class LabelSlot {
    Title,
    Decorators
}
