/*
 * Component validation results: valid, or invalid with its messages.
 */
package telriren.tools.validation

sealed interface ComponentValidity

data object ComponentValid : ComponentValidity

data class ComponentInvalid(val messages: List<String>) : ComponentValidity, Invalid

interface Invalid
