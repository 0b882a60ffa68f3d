/*
 * Tests which row actions the more menu offers, given the allow flags and the selection count, and
 * that each action calls its handler. The count and the flags are compose state, so changing them
 * recomposes the menu before it is reopened.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.dropdown.RowMoreDropDown

class RowMoreDropDownTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun offersActionsByFlagsAndSelectionCount() {
        val calls = mutableListOf<String>()
        var count by mutableStateOf(1)
        var allow by mutableStateOf(true)
        rule.setContent {
            RowMoreDropDown(
                selectedCount = count, allowEdit = allow, allowMoveUp = allow, allowMoveDown = allow,
                allowInsertBelow = allow, allowDelete = allow, onEdit = { calls += "edit" }, onDelete = { calls += "delete" },
                onInsertBelow = { calls += "insert" }, onMoveUp = { calls += "up" }, onMoveDown = { calls += "down" },
            )
        }
        val single = listOf("Edit 1 Row", "Move Up", "Move Down", "Insert Below", "Delete 1 Row")
        val more = rule.onNodeWithTag("more")
        more.performClick()
        // The items must appear from top to bottom in the listed order.
        val tops = single.map { rule.onNodeWithText(it).getBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        single.forEachIndexed { i, item ->
            if (i > 0) more.performClick()
            rule.onNodeWithText(item).performClick()
        }
        count = 2
        more.performClick()
        // With two rows selected, only edit and delete remain, and their labels turn plural.
        for (item in single.subList(1, 4)) rule.onNodeWithText(item).assertDoesNotExist()
        rule.onNodeWithText("Edit 2 Rows").assertExists()
        rule.onNodeWithText("Delete 2 Rows").performClick()
        count = 1
        allow = false
        more.performClick()
        // With every flag off, no item shows, even for a single row.
        for (item in single) rule.onNodeWithText(item).assertDoesNotExist()
        assertEquals(listOf("edit", "up", "down", "insert", "delete", "delete"), calls)
    }
}
