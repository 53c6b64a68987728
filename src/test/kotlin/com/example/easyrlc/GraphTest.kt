/*
 * Checks the graph screen and the analysis methods. The UI tests reuse an EditorTest instance and
 * expose its rule here, so both classes drive one activity; they build a resistor in series with a
 * 1 µF capacitor between the terminals. The other tests give parts node numbers by hand, skipping
 * positions and connect_near_components. They then check what simplyfy leaves, or what
 * calculate_value and the range methods return.
 */
package com.example.easyrlc

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tecacet.komplex.Complex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GraphTest {
    /**
     * The rule field below hands JUnit the editor's own rule, so the activity JUnit starts is the
     * one the editor's helpers act on.
     */
    private val editor = EditorTest()

    @get:org.junit.Rule
    val rule = editor.rule

    private val activity get() = rule.activity

    // Adds R and C, joins them in series between the terminals and shows the graph.
    private fun graphOfSeries(resistance: String) {
        // The ids are R1 and C2 because the id counter is shared by all part types.
        editor.add("R", resistance)
        editor.add("C", "1e-6")
        assertEquals("Add or connect components to BLUE and RED", editor.toastAfterGraph())
        editor.join("R1 end 1", "P")
        editor.join("R1 end 2", "C2 end 1")
        editor.join("C2 end 2", "M")
        assertEquals(null, editor.toastAfterGraph())
    }

    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    /**
     * Each chart labels its first and last frequency, so two charts give four numbers.
     */
    private fun frequencyLabels() = rule.onAllNodes(hasText(" Hz", substring = true)).fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.removeSuffix(" Hz").toDouble() }

    @Test
    fun graphShowsBothChartsOverTheRangeWherePhaseChanges() {
        graphOfSeries("1000")
        val labels = frequencyLabels()
        assertEquals(4, labels.size)
        // The series RC turns at 1/(2π·1000·1e-6) ≈ 159.15 Hz, which must lie inside the range
        // found.
        assertTrue(labels.min() < 159 && labels.max() > 159 && labels.max() < 1e7)
        rule.onNodeWithText("graph").performClick()
        rule.onNodeWithText("wire").assertExists()
    }

    @Test
    fun rangeRedrawsBothCharts() {
        graphOfSeries("1000")
        val found = frequencyLabels()
        // 100Hz is not a number, so pressing result leaves both charts as they were.
        type(0, "100Hz")
        type(1, "1000")
        rule.onNodeWithText("result").performClick()
        assertEquals(found, frequencyLabels())
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, "100")
        rule.onNodeWithText("result").performClick()
        // The first and last samples equal the bounds exactly, since the sweep ratio is raised to
        // 0 and to 1.
        assertEquals(listOf(100.0, 1000.0, 100.0, 1000.0), frequencyLabels())
    }

    @Test
    fun valueAtOneFrequency() {
        graphOfSeries("100")
        // 1k is refused; at 1000 Hz the impedance is 100 - j159.15, whose magnitude √(100² +
        // 159.15²) is 187.96 and whose angle is -57.86°.
        type(2, "1k")
        rule.onNodeWithText("result").performClick()
        rule.onNodeWithText("187.96\u2220-57.86°").assertDoesNotExist()
        rule.onAllNodes(hasSetTextAction())[2].performTextClearance()
        type(2, "1000")
        rule.onNodeWithText("result").performClick()
        rule.onNodeWithText("187.96\u2220-57.86°").assertExists()
        rule.onNodeWithText("(100.0, i-159.15)").assertExists()
    }

    // Parts as "type value node node" between P on node 1 and M on node 2; returns what simplyfy leaves last.
    private fun solve(vararg parts: String): MainActivity.Component {
        val components = linkedMapOf<String, MainActivity.Component>()
        activity.add_plus_and_minus(components)
        // Node numbers are set by hand, so positions play no part; the part just added is the last
        // value because linkedMapOf keeps insertion order.
        components.getValue("P").firstNode = 1
        components.getValue("M").firstNode = 2
        for (part in parts) {
            // Each spec needs four words; a wire's value, written -, is ignored.
            val (type, value, first, second) = part.split(" ")
            when (type) {
                "R" -> activity.add_resistor_to_components(components, value)
                "L" -> activity.add_inductor_to_components(components, value)
                "C" -> activity.add_capacitor_to_components(components, value)
                else -> activity.add_wire_to_components(components)
            }
            components.values.last().firstNode = first.toInt()
            components.values.last().secondNode = second.toInt()
        }
        activity.simplyfy(components)
        return components.values.last()
    }

    private fun impedance(part: MainActivity.Component, f: Double = 50.0) = activity.calculate_value(part.equation, f)

    private fun assertNear(expected: Complex, actual: Complex) {
        assertEquals(expected.real, actual.real, 1e-9)
        assertEquals(expected.img, actual.img, 1e-9)
    }

    @Test
    fun seriesAndParallelPartsBecomeOne() {
        // Node 3 touches only the two resistors, so they merge in series to 150.
        assertNear(Complex(150.0, 0.0), impedance(solve("R 100 3 1", "R 50 3 2")))
        val parallel = impedance(solve("R 100 1 2", "L 0.1 2 1"))
        // At 50 Hz the inductor is j31.42; in parallel with 100 Ω the magnitude is 3141.6/104.82 =
        // 29.97.
        assertEquals(29.97, round(Math.hypot(parallel.real, parallel.img), 2), 0.0)
        // Node 3 has three ends, so the 100 and the 200 on nodes 3–2 first merge in parallel, then
        // in series with the other 100, then in parallel with C; the expected string has f written
        // as 1000, so it is evaluated at 0.
        val ladder = solve("R 100 1 3", "R 100 3 2", "R 200 3 2", "C 1e-6 1 2")
        assertNear(activity.calculate_value("1/(1/(100+1/(1/100+1/200))+j*6.283185307179586*1000*1e-6)", 0.0), impedance(ladder, 1000.0))
    }

    @Test
    fun wiresJoinNodesAndIdlePartsGo() {
        // The wires fold node 3 into 1 and node 4 into 2, leaving R 100 across the terminals.
        assertNear(Complex(100.0, 0.0), impedance(solve("wire - 1 3", "R 100 3 4", "wire - 4 2")))
        // R 7 and R 9 dangle on nodes 5 and 7, and R 8 is shorted on node 6, so all three go.
        assertNear(Complex(100.0, 0.0), impedance(solve("R 100 1 2", "R 7 1 5", "R 8 6 6", "R 9 2 7")))
        // R 5 dangles on node 4; once it goes, R 100 dangles on node 3, so no part is left and the
        // last entry is M.
        assertEquals("M", solve("R 100 1 3", "R 5 3 4").type)
        // The wire puts both terminals on node 1 and shorts R 100, so only the terminals remain
        // and M's equation 0 comes back.
        assertEquals("0", solve("R 100 1 2", "wire - 1 2").equation)
    }

    @Test
    fun calculateValueReadsEveryOperatorAndBracket() {
        // 2(3+j) = 6+2j, 4/(1-i) = 2+2i and 1000·1e-3/-1 = -1, so the result is 6+2j-(2+2j)-1 = 3.
        assertNear(Complex(3.0, 0.0), activity.calculate_value("2*(3+j) - 4/(1-i) + f*1e-3/-1", 1000.0))
        // .5·j·100·2 = 100j.
        assertNear(Complex(0.0, 100.0), activity.calculate_value(".5*j*f*(2)", 100.0))
    }

    @Test
    fun rangeIsFoundOnlyWherePhaseChanges() {
        // Series RC swept from 10 Hz to 10 MHz; its phase moves around 159 Hz.
        val (_, phase) = activity.getvalues_for_initial_graph("(1000)+(1/(j*6.283185307179586*f*1e-6))", 10.0, 1e7)
        val (from, to) = activity.get_range_automaticaly(phase, "")
        assertTrue(from < 159 && to > 159)
        // A lone inductor keeps a phase of 90° at every frequency, so no change is found and -1
        // comes back.
        val (_, flat) = activity.getvalues_for_initial_graph("(j*6.283185307179586*f*0.1)", 10.0, 1e7)
        assertEquals(-1f, activity.get_range_automaticaly(flat, "").first)
    }
}
