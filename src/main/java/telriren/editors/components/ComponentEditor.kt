package telriren.editors.components

import androidx.compose.ui.focus.FocusRequester
import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.Decorator
import telriren.fields.Field
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility
import telriren.tools.visibility.VisibilityState
import telriren.tooltip.ToolTip

interface ComponentState : VisibilityState {
    val validity: ComponentValidity
}

data class ComponentEditorState(
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/**
 * Edits one field. Field kinds without an editor of their own get this one, which only shows them.
 * Each edit replaces [component] with the field holding the new value.
 */
open class ComponentEditor(component: Field) {
    var component: Field = component
        /**
         * Only subclasses replace the field, each time an edit is stored.
         */
        protected set

    /**
     * These read the current field, so they follow each edit.
     */
    val id: String get() = component.id
    val title: String get() = component.title
    val required: Boolean get() = component.required
    val disabled: Boolean get() = component.disabled
    val tip: ToolTip? get() = component.tip
    /**
     * Taken once from the field passed in; later edits to component don't change them.
     */
    val hidden: Live<Boolean> = MutableStateFlow(component.hidden)
    val decorators: Live<List<Decorator>?> = MutableStateFlow(component.decorators)

    /**
     * Lazy, so editors that override state never build this flow.
     */
    open val state: Live<ComponentState> by lazy {
        MutableStateFlow(ComponentEditorState(visibility(), validity(component.value)))
    }

    /** Attached to the field's input, so that [focus] can move the keyboard focus there. */
    val focusRequester = FocusRequester()

    fun focus() {
        // The requester must be attached to a composed input first; Compose throws otherwise.
        focusRequester.requestFocus()
    }

    /**
     * Reads hidden at call time; a state built earlier keeps the old visibility.
     */
    protected fun visibility(): Visibility = if (hidden.value) Visibility.Hidden else Visibility.Visible

    /** A required field is invalid while its value is empty. */
    protected open fun validity(value: Any?): ComponentValidity {
        // null, "", and empty lists or sets count as empty; " " and 0 don't.
        val empty = value == null || value == "" || (value as? Collection<*>)?.isEmpty() == true
        return if (required && empty) ComponentInvalid(listOf("$title is required")) else ComponentValid
    }
}
