/*
 * Lets the user lay out an RLC circuit on screen and then analyses it. Parts and the two terminals
 * live in one map keyed by id, and drag handles move their ends in pixel coordinates.
 * connect_near_components turns end positions into node numbers, and simplyfy folds the parts
 * between the terminals into one impedance equation in f. Equation reads that equation; it is
 * sampled over a log-spaced sweep for magnitude and phase charts, and get_range_automaticaly
 * narrows the sweep to where the phase moves. simplyfy reads only node numbers, so they must be
 * recomputed after ends move.
 */
package com.example.easyrlc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.tecacet.komplex.Complex
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

// Ends closer than this (in dp) are joined.
private const val CONNECT_DISTANCE = 20f

// Points sampled for a chart.
private const val GRAPH_POINTS = 200

// The least phase step, in degrees, between two samples that counts as a change.
private const val PHASE_STEP = 0.1

// 2π, written into the equations of inductors and capacitors.
private const val TWO_PI = "6.283185307179586"

// The value rounded to that many decimal places.
fun round(value: Double, places: Int): Double {
    // Math.round gives a Long, and dividing it by the Double factor restores the decimals:
    // round(187.9634, 2) scales to 18796.34, rounds to 18796 and returns 187.96.
    val factor = 10.0.pow(places)
    return Math.round(value * factor) / factor
}

class MainActivity : ComponentActivity() {
    // Decimal places of the values that "result" shows.
    val round_to_decilal_places = 2

    /**
     * Counts every part ever added, of any type, and only grows, so ids such as R1 then C2 never
     * repeat; it also picks the row of the next part.
     */
    private var partsAdded = 0

    /**
     * A part (type R, L, C or wire) or a terminal (type P or M) with its typed value and its impedance
     * as an equation in f. The positions of its ends are Compose state, so a drag recomposes; a
     * terminal uses only the first. Each end lies on the node that connect_near_components gives it.
     */
    class Component(val type: String, val value: String, var equation: String, first: Offset, second: Offset) {
        /**
         * Positions are in pixels, not dp; because they are Compose state, handles, lines and
         * labels that read them follow a drag.
         */
        var firstPosition by mutableStateOf(first)
        var secondPosition by mutableStateOf(second)
        /**
         * Node ids are indexes into the list of ends built by connect_near_components, so they
         * carry no meaning from one call to the next; simplyfy rewrites them as it merges nodes.
         */
        var firstNode = 0
        var secondNode = 0

        val isTerminal get() = type == "P" || type == "M"

        // The nodes of its ends: one for a terminal, two for a part.
        val nodes get() = if (isTerminal) listOf(firstNode) else listOf(firstNode, secondNode)

        /**
         * The copy gets new state holders starting at the current positions, so moving an end of
         * the copy leaves the original where it is.
         */
        fun deepCopy() = Component(type, value, equation, firstPosition, secondPosition).also {
            it.firstNode = firstNode
            it.secondNode = secondNode
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Compose compiler gives a class's composable invoke no bridge for the function type, so
        // the content is called from a lambda rather than handed over as it is.
        val content = MainActivityContent(this)
        setContent { content() }
    }

    /**
     * Turns dp into pixels with the screen density; every stored position and distance is in
     * pixels, so layout numbers pass through here.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density

    fun add_plus_and_minus(components: MutableMap<String, Component>) {
        // Both ends of a terminal sit on one point, and the terminals are 240 dp apart; simplyfy
        // looks them up by the keys P and M and throws if either is absent.
        components["P"] = Component("P", "", "0", Offset(dp(40f), dp(200f)), Offset(dp(40f), dp(200f)))
        components["M"] = Component("M", "", "0", Offset(dp(280f), dp(200f)), Offset(dp(280f), dp(200f)))
    }

    // A new part under a new id, in one of six rows below the toolbar so that new parts don't join.
    private fun addPart(components: MutableMap<String, Component>, type: String, value: String, equation: String) {
        // Rows lie 45 dp apart from 150 dp down and repeat after six parts, while a part's two
        // ends are 100 dp apart, both well over the 20 dp joining reach; the third part added, for
        // example, goes to 150 + 45·2 = 240 dp.
        val y = dp(150f + 45f * (partsAdded % 6))
        partsAdded++
        components["$type$partsAdded"] = Component(type, value, equation, Offset(dp(110f), y), Offset(dp(210f), y))
    }

    fun add_resistor_to_components(components: MutableMap<String, Component>, value: String) =
        addPart(components, "R", value, "(${value.toDouble()})")

    /**
     * Inductive impedance j·2π·f·L; for L = 0.1 at 50 Hz it evaluates to j31.42.
     */
    fun add_inductor_to_components(components: MutableMap<String, Component>, value: String) =
        addPart(components, "L", value, "(j*$TWO_PI*f*${value.toDouble()})")

    /**
     * Capacitive impedance 1/(j·2π·f·C); for C = 1e-6 at 1000 Hz it evaluates to -j159.15.
     */
    fun add_capacitor_to_components(components: MutableMap<String, Component>, value: String) =
        addPart(components, "C", value, "(1/(j*$TWO_PI*f*${value.toDouble()}))")

    /**
     * A wire has no value and an equation of 0; simplyfy merges its two nodes instead of using
     * that equation.
     */
    fun add_wire_to_components(components: MutableMap<String, Component>) = addPart(components, "wire", "", "0")

    @Composable
    fun DraggablePointComposable(components: MutableMap<String, Component>, id: String, first: Boolean, drawable: Int) {
        val component = components[id] ?: return
        // Half of the 24 dp image, so the handle is centred on the point rather than hanging from
        // its top-left corner.
        val half = dp(12f)
        Image(
            painter = painterResource(drawable),
            contentDescription = if (component.isTerminal) id else "$id end ${if (first) 1 else 2}",
            modifier = Modifier
                .offset {
                    // The position is read inside the offset lambda, so a change is picked up at
                    // placement and the handle moves without rebuilding the image.
                    val position = if (first) component.firstPosition else component.secondPosition
                    IntOffset((position.x - half).roundToInt(), (position.y - half).roundToInt())
                }
                .size(24.dp)
                .pointerInput(id, first) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // dragAmount is in pixels like the stored positions, so the end moves with
                        // the finger, and the line and label follow because they read the same
                        // state.
                        if (first) component.firstPosition += dragAmount else component.secondPosition += dragAmount
                    }
                }
        )
    }

    @Composable
    fun ComponentComposable(components: MutableMap<String, Component>, id: String) {
        val component = components[id] ?: return
        Canvas(Modifier.fillMaxSize()) {
            // The canvas spans the whole screen so the line can be drawn in the same pixel
            // coordinates as the handles.
            drawLine(Color.DarkGray, component.firstPosition, component.secondPosition, strokeWidth = dp(3f))
        }
        Text(
            text = "${component.type} ${component.value}".trim(),
            modifier = Modifier.offset {
                val middle = (component.firstPosition + component.secondPosition) / 2f
                // The label sits 20 dp left of and 8 dp below the middle of the line; for ends at
                // x 110 and 210 dp the middle is at 160 dp.
                IntOffset(middle.x.roundToInt() - dp(20f).roundToInt(), middle.y.roundToInt() + dp(8f).roundToInt())
            }
        )
    }

    // Puts every end within CONNECT_DISTANCE of another on one node with it; an end apart gets a node
    // of its own.
    fun connect_near_components(components: MutableMap<String, Component>) {
        // Each terminal gives one end and each part two; an end's node number becomes an index
        // into this list, so numbers depend on map order.
        val ends = components.values.flatMap { c -> if (c.isTerminal) listOf(c to true) else listOf(c to true, c to false) }
        val positions = ends.map { (c, first) -> if (first) c.firstPosition else c.secondPosition }
        // A union-find forest: parent[i] == i marks a root, and all ends that reach one root share
        // a node.
        val parent = IntArray(ends.size) { it }
        val reach = dp(CONNECT_DISTANCE)
        fun root(i: Int): Int = if (parent[i] == i) i else root(parent[i])
        // Every pair is compared once and joins are transitive, so ends 15 dp apart in a chain all
        // land on one node even where the chain's outer ends are farther than 20 dp apart.
        for (i in ends.indices) for (k in 0 until i) {
            if ((positions[i] - positions[k]).getDistance() < reach) parent[root(i)] = root(k)
        }
        // Writes each end's root index as its node, overwriting the previous numbering.
        ends.forEachIndexed { i, (c, first) -> if (first) c.firstNode = root(i) else c.secondNode = root(i) }
    }

    /**
     * Reduces the circuit between the nodes of "P" and "M" until nothing changes: wires join their
     * nodes, parts that carry no current go, parts in series or in parallel become one. The parts
     * left are moved behind the terminals, so a single reduced part is the last entry.
     */
    fun simplyfy(components: MutableMap<String, Component>) {
        // Each pass makes one change and starts over, as any change can create a new wire, idle
        // part, series node or parallel pair; every change removes at least one part, so the loop
        // ends.
        while (true) {
            val parts = components.filterValues { !it.isTerminal }
            val terminalNodes = setOf(components.getValue("P").firstNode, components.getValue("M").firstNode)
            // How many ends, terminals included, lie on each node.
            val touching = components.values.flatMap { it.nodes }.groupingBy { it }.eachCount()
            val wire = parts.entries.firstOrNull { it.value.type == "wire" }
            if (wire != null) {
                components.remove(wire.key)
                // The wire's second node is renamed to its first in every component, terminals
                // included; if both terminals end up on one node, the parts across them become
                // shorted and go in later passes.
                val (kept, joined) = wire.value.firstNode to wire.value.secondNode
                for (c in components.values) {
                    if (c.firstNode == joined) c.firstNode = kept
                    if (c.secondNode == joined) c.secondNode = kept
                }
                continue
            }
            // A part goes if both its ends share a node or if an end rests on a non-terminal node
            // touched by nothing else, since either way no current flows through it.
            val idle = parts.entries.firstOrNull { (_, c) ->
                c.firstNode == c.secondNode || c.nodes.any { it !in terminalNodes && touching[it] == 1 }
            }
            if (idle != null) {
                components.remove(idle.key)
                continue
            }
            // A non-terminal node with exactly two ends joins two parts in series; idle parts are
            // already gone, so these are two distinct parts and the destructuring below always
            // finds two.
            val node = touching.keys.firstOrNull { it !in terminalNodes && touching[it] == 2 }
            if (node != null) {
                val (a, b) = parts.entries.filter { node in it.value.nodes }
                // Gives the end of a part away from the shared node, so the merged part spans the
                // two outer nodes: R 100 on 1–3 and R 50 on 3–2 give ((100.0)+(50.0)) on 1–2.
                val outer = { c: Component -> if (c.firstNode == node) c.secondNode else c.firstNode }
                combine(components, a, b, "${a.key}+${b.key}", "(${a.value.equation}+${b.value.equation})", outer(a.value), outer(b.value))
                continue
            }
            val entries = parts.entries.toList()
            // All unordered pairs in map order; the first two parts on the same two nodes, in
            // either direction, merge in parallel as 1/(1/a+1/b).
            val pair = entries.flatMapIndexed { i, a -> entries.drop(i + 1).map { a to it } }
                .firstOrNull { (a, b) -> a.value.nodes.toSet() == b.value.nodes.toSet() }
            if (pair != null) {
                val (a, b) = pair
                val equation = "(1/(1/${a.value.equation}+1/${b.value.equation}))"
                combine(components, a, b, "${a.key}||${b.key}", equation, a.value.firstNode, a.value.secondNode)
                continue
            }
            break
        }
        // filterValues returns a new map, so removing and re-adding keys of components inside this
        // loop does not disturb the keys being walked.
        for (key in components.filterValues { !it.isTerminal }.keys) components[key] = components.remove(key)!!
    }

    /**
     * Replaces both entries by one part of type Z under a key naming both, such as R1+C2; it is
     * drawn from a's first end to b's second, but its nodes are the ones passed in.
     */
    private fun combine(
        components: MutableMap<String, Component>, a: Map.Entry<String, Component>, b: Map.Entry<String, Component>,
        key: String, equation: String, firstNode: Int, secondNode: Int,
    ) {
        components.remove(a.key)
        components.remove(b.key)
        components[key] = Component("Z", "", equation, a.value.firstPosition, b.value.secondPosition).also {
            it.firstNode = firstNode
            it.secondNode = secondNode
        }
    }

    // Evaluates an equation of numbers, f, j or i, + - * / and brackets at the frequency f in Hz.
    fun calculate_value(equation: String, f: Double): Complex = Equation(equation, f).value()

    /**
     * Phase in degrees from atan of img/real: for 100 - j159.15 this is atan(-1.5915) = -57.86; a
     * zero real part gives ±90, or 0 when the imaginary part is zero as well.
     */
    private fun phase(z: Complex) = when {
        z.real != 0.0 -> 180 * atan(z.img / z.real) / PI
        z.img == 0.0 -> 0.0
        z.img < 0 -> -90.0
        else -> 90.0
    }

    // |Z| and phase (degrees) of the equation at frequencies spread evenly on a log scale.
    fun getvalues_for_initial_graph(equation: String, from: Double, to: Double): Pair<List<MyGraphData>, List<MyGraphData>> {
        // Sample i is from·(to/from)^(i/199), so the first is from, the last is to and each step
        // multiplies by one ratio (about 1.072 from 10 to 1e7); both bounds must be positive.
        val frequencies = (0 until GRAPH_POINTS).map { from * (to / from).pow(it / (GRAPH_POINTS - 1.0)) }
        val values = frequencies.map { calculate_value(equation, it) }
        // hypot gives |Z|; both lists share the same frequencies.
        return frequencies.zip(values) { f, z -> MyGraphData(f, hypot(z.real, z.img)) } to
            frequencies.zip(values) { f, z -> MyGraphData(f, phase(z)) }
    }

    // From a decade below the first to a decade above the last frequency where the phase changes;
    // -1 first where it doesn't change.
    fun get_range_automaticaly(phaseData: List<MyGraphData>, equation: String): Pair<Float, Float> {
        // Neighbouring samples whose phase differs by more than 0.1 degree; the first and last
        // such steps bound the range.
        val changes = phaseData.zipWithNext().filter { (a, b) -> abs(b.value - a.value) > PHASE_STEP }
        if (changes.isEmpty()) return -1f to -1f
        // Widening by a decade each way also shows the flat parts around the change: a single
        // change between 100 and 107 Hz gives 10 to 1070 Hz.
        return (changes.first().first.frequency / 10).toFloat() to (changes.last().second.frequency * 10).toFloat()
    }

    // A line of the points over a logarithmic frequency axis, with its edges' values written beside it.
    @Composable
    fun MyChart(data: List<MyGraphData>) {
        // first() and last() below need at least one point.
        if (data.isEmpty()) return
        val low = data.minOf { it.value }
        val high = data.maxOf { it.value }
        // x follows log10 of the frequency, so points must run from lowest to highest frequency
        // and every frequency must be positive.
        val logFrom = log10(data.first().frequency)
        val logSpan = log10(data.last().frequency) - logFrom
        Column(Modifier.fillMaxWidth().padding(5.dp)) {
            Text(text = "${round(high, round_to_decilal_places)}")
            Canvas(Modifier.fillMaxWidth().height(120.dp)) {
                val path = Path()
                data.forEachIndexed { i, point ->
                    val x = if (logSpan == 0.0) 0f else ((log10(point.frequency) - logFrom) / logSpan * size.width).toFloat()
                    // Canvas y grows downward, so the highest value is drawn at the top; a flat
                    // line goes across the middle rather than dividing by zero.
                    val y = if (high == low) size.height / 2 else ((high - point.value) / (high - low) * size.height).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, Color.Blue, style = Stroke(width = dp(2f)))
            }
            Text(text = "${round(low, round_to_decilal_places)}")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(text = "${round(data.first().frequency, round_to_decilal_places)} Hz")
                Text(text = "${round(data.last().frequency, round_to_decilal_places)} Hz")
            }
        }
    }
}

// Reads an equation by recursive descent and computes it with complex numbers.
private class Equation(equation: String, private val f: Double) {
    /**
     * Whitespace is dropped first, so 2*(3+j) - 4 parses like 2*(3+j)-4.
     */
    private val text = equation.filterNot { it.isWhitespace() }
    private var position = 0

    /**
     * The whole text must be used: for 1k the number 1 is read and the leftover k fails here with
     * IllegalArgumentException.
     */
    fun value() = sum().also { require(position == text.length) { "Unexpected '${text.drop(position)}' in $text" } }

    /**
     * Consumes the character only when it matches; getOrNull makes the end of the text a
     * non-match.
     */
    private fun next(c: Char) = (text.getOrNull(position) == c).also { if (it) position++ }

    /**
     * sum calls product, which calls factor, so * and / bind tighter than + and -, and each loop
     * is left-associative: 8-2-1 is (8-2)-1 = 5.
     */
    private fun sum(): Complex {
        var result = product()
        while (true) result = if (next('+')) result + product() else if (next('-')) result - product() else return result
    }

    private fun product(): Complex {
        var result = factor()
        while (true) result = if (next('*')) result * factor() else if (next('/')) result / factor() else return result
    }

    /**
     * A leading minus applies to the next factor only, so -2*3 is (-2)*3 and f*1e-3/-1 at f = 1000
     * is 1/-1 = -1.
     */
    private fun factor(): Complex = when {
        next('-') -> Complex(0.0, 0.0) - factor()
        next('(') -> sum().also { require(next(')')) { "Missing ')' in $text" } }
        next('f') -> Complex(f, 0.0)
        next('j') || next('i') -> Complex(0.0, 1.0)
        else -> {
            // find may match further along; takeIf keeps a match only when it starts at the
            // cursor, so a stray character is reported instead of skipped.
            val number = NUMBER.find(text, position)?.takeIf { it.range.first == position }
                ?: throw IllegalArgumentException("No number at ${position + 1} in $text")
            position = number.range.last + 1
            Complex(number.value.toDouble(), 0.0)
        }
    }

    companion object {
        val NUMBER = Regex("""(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")
    }
}
