/*
 * Drives the editor under Robolectric through its semantics tree. Parts are added by typing into
 * the value fields and pressing buttons, and ends are found and moved by content descriptions such
 * as R1 end 2. Whether the parts link the two terminals is read from the toast shown after the
 * graph button is pressed. join drags one handle onto another's centre so the ends fall within the
 * joining reach. The last test calls the activity's methods directly to check the joining rule,
 * and GraphTest borrows this class's rule and helpers.
 */
package com.example.easyrlc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Types the value into the field under the button (R 0, L 1, C 2) and presses the button.
    fun add(button: String, value: String) {
        // Fields that take text are indexed in screen order, R's field first; performTextInput
        // adds to what is already there, so callers clear a field before reusing it, and an empty
        // value leaves the field untouched.
        if (value != "") rule.onAllNodes(hasSetTextAction())["RLC".indexOf(button)].performTextInput(value)
        rule.onNodeWithText(button).performClick()
    }

    /**
     * Centre in root pixel coordinates, the same frame in which the drag offsets are measured.
     */
    fun center(description: String) = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInRoot.center

    /**
     * center inside performTouchInput is the node's own centre, so the swipe starts on the handle
     * and moves it by the given pixels.
     */
    fun drag(description: String, by: Offset) =
        rule.onNodeWithContentDescription(description).performTouchInput { swipe(center, center + by) }

    /**
     * Drags by the gap between the two centres, so the end lands on the target, well inside 20 dp.
     */
    fun join(description: String, target: String) = drag(description, center(target) - center(description))

    fun toastAfterGraph(): String? {
        ShadowToast.reset()
        rule.onNodeWithText("graph").performClick()
        // Null here means the press showed no toast, since the record was reset just before.
        return ShadowToast.getTextOfLatestToast()
    }

    // Also the start: saves what the app shows to target/easyrlc.png.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheEditor() {
        for (text in listOf("R", "L", "C", "wire", "graph")) rule.onNodeWithText(text).assertExists()
        assertEquals(3, rule.onAllNodesWithText("value").fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("P").assertExists()
        rule.onNodeWithContentDescription("M").assertExists()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/easyrlc.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun addsPartsWithTheirValueAndRefusesAnEmptyOne() {
        add("R", "")
        assertEquals("Chose value!", ShadowToast.getTextOfLatestToast())
        // 10k does not parse as a number, and the count below shows that no part appeared.
        add("R", "10k")
        // Cleared so the next value typed into this field is not appended to 10k.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        assertEquals(0, rule.onAllNodes(hasContentDescription("end 1", substring = true)).fetchSemanticsNodes().size)
        add("R", "100")
        add("L", "0.1")
        add("C", "1e-6")
        for (text in listOf("R 100", "L 0.1", "C 1e-6")) rule.onNodeWithText(text).assertExists()
        assertEquals(3, rule.onAllNodes(hasContentDescription("end 1", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun addsAWire() {
        rule.onNodeWithText("wire").performClick()
        rule.onNodeWithContentDescription("wire1 end 1").assertExists()
        rule.onNodeWithContentDescription("wire1 end 2").assertExists()
    }

    @Test
    fun dragMovesTerminalsAndEndsAndTheBodyFollows() {
        // The margins of 100 and 200 pixels for drags of 200 and 300 allow for a drag that falls
        // short; the label's move shows the body follows the dragged end.
        add("R", "100")
        val terminal = center("P")
        drag("P", Offset(0f, 200f))
        assertTrue(center("P").y > terminal.y + 100)
        val body = rule.onNodeWithText("R 100").fetchSemanticsNode().boundsInRoot.center
        drag("R1 end 2", Offset(0f, 300f))
        assertTrue(center("R1 end 2").y > center("R1 end 1").y + 200)
        assertTrue(rule.onNodeWithText("R 100").fetchSemanticsNode().boundsInRoot.center.y > body.y + 100)
    }

    @Test
    fun endsJoinWhenNearAndPartWhenMovedApart() {
        add("L", "0.1")
        join("L1 end 1", "P")
        join("L1 end 2", "M")
        // No toast when L1 bridges P and M; the second press leaves the graph so the handle can be
        // dragged again.
        assertEquals(null, toastAfterGraph())
        rule.onNodeWithText("graph").performClick()
        drag("L1 end 2", Offset(0f, 300f))
        assertEquals("Add or connect components to BLUE and RED", toastAfterGraph())
    }

    @Test
    fun joiningRule() {
        val activity = rule.activity
        val components = linkedMapOf<String, MainActivity.Component>()
        activity.add_plus_and_minus(components)
        activity.add_wire_to_components(components)
        activity.add_wire_to_components(components)
        // The destructuring relies on linkedMapOf keeping insertion order: P, M, wire1, wire2.
        val (p, m, a, b) = components.values.toList()
        // step is 10 dp in pixels: a's first end is 10 dp right of P and b's is 10 dp below a's,
        // about 14 dp from P, so both join P's node; their second ends lie in different rows at
        // least 45 dp apart.
        val step = 10 * activity.resources.displayMetrics.density
        a.firstPosition = p.firstPosition + Offset(step, 0f)
        b.firstPosition = a.firstPosition + Offset(0f, step)
        activity.connect_near_components(components)
        assertEquals(listOf(p.firstNode, p.firstNode), listOf(a.firstNode, b.firstNode))
        assertNotEquals(m.firstNode, p.firstNode)
        assertNotEquals(a.secondNode, b.secondNode)
        // Moving 40 dp further down puts b's end 50 dp from a's and about 51 dp from P, so b loses
        // the node while a keeps it.
        b.firstPosition += Offset(0f, 4 * step)
        activity.connect_near_components(components)
        assertEquals(p.firstNode, a.firstNode)
        assertNotEquals(p.firstNode, b.firstNode)
    }
}
