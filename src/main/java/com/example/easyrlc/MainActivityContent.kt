/*
 * Builds the circuit editor screen and its frequency-response view from state remembered inside
 * invoke. The editor toolbar adds R, L, C and wire entries through the activity to one snapshot
 * map of components, which the loop at the end draws as draggable parts and links with
 * connect_near_components. The graph button works on a deep copy of that map: the activity reduces
 * it to one equation, samples magnitude and phase over a frequency range, and may narrow that
 * range automatically. A single flag switches between the two views; in graph view the user can
 * set the plotted range and evaluate the complex impedance at one frequency.
 */
package com.example.easyrlc

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jetpack.multipledraggable.purple500
import com.tecacet.komplex.Complex
import kotlin.math.atan
import kotlin.math.sqrt

class MainActivityContent(private val activity: MainActivity): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Snapshot state map keyed by component id; adding, replacing or removing an entry
        // recomposes every reader, including the drawing loop at the end of invoke. The ids "P"
        // and "M" get their own drawables there.
        val components = remember {
            mutableStateMapOf<String, MainActivity.Component>()
        }

        // False shows the toolbar and the draggable components; true hides both and shows the
        // frequency fields and the two charts. Only the graph button flips it.
        val  showgraph = remember{
            mutableStateOf(false)
        }

        // Equation of the last solved circuit; both the graph button and the result button sample
        // it, so "result" uses whatever was last solved, not the current layout.
        val totalEquation = remember{
            mutableStateOf("")
        }

        // Each list is replaced whole rather than edited in place, because writing a new value is
        // what makes the charts recompose.
        val absGraphData = remember {
            mutableStateOf(emptyList<MyGraphData>())
        }

        val phaseGraphData = remember {
            mutableStateOf(emptyList<MyGraphData>())
        }

        // The range starts at 10 Hz to 10 MHz and persists across view switches; the graph button
        // may overwrite it with the automatic range, and the from/to fields overwrite it on
        // "result".
        val graphFrom = remember{
            mutableStateOf(10.0)
        }

        val graphTo = remember{
            mutableStateOf(10000000.0)
        }

        // Read during composition because Toast needs a Context and LocalContext cannot be read
        // inside the click lambdas.
        val context = LocalContext.current


        // Runs during composition, so the call is repeated on every recomposition for as long as
        // the map has no "P" key.
        if(!components.containsKey("P")){
            activity.add_plus_and_minus(components)
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            // Toolbar of three equal-weight spawn columns for R, L and C plus a narrower wire
            // column.
            if(!showgraph.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(purple500),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1F)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ){
                        // Remembered inside the toolbar, which leaves composition in graph view,
                        // so the typed value is cleared after returning to the editor.
                        val rSpawnText = remember{mutableStateOf("")}

                        Button(
                            onClick = {
                                if(rSpawnText.value.toDoubleOrNull() == null) {
                                    // An empty or non-numeric value is rejected here; a number is
                                    // passed to the activity as typed.
                                    Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                                } else{
                                    activity.add_resistor_to_components(components, rSpawnText.value)
                                } },
                            content = { Text(text = "R") })
                        OutlinedTextField(
                            value = rSpawnText.value,
                            onValueChange = {rSpawnText.value = it},
                            label = {
                                Text(text = "value", textAlign = TextAlign.Center)
                                },
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(1F)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,

                        ) {
                        val lSpawnText = remember { mutableStateOf("") }

                        // Same validation as the resistor button.
                        Button(
                            onClick = {
                                if(lSpawnText.value.toDoubleOrNull() == null) {
                                    Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                                } else{
                                    activity.add_inductor_to_components(components, lSpawnText.value)
                                } },
                            content = { Text(text = "L") })
                        OutlinedTextField(
                            value = lSpawnText.value,
                            onValueChange = { lSpawnText.value = it },
                            label = {
                                Text(text = "value", textAlign = TextAlign.Center)
                            },
                        )
                    }

                    Column(
                        modifier = Modifier
                            .weight(1F)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val cSpawnText = remember{mutableStateOf("")}
                        // Same validation as the resistor button.
                        Button(
                            onClick = {
                                if(cSpawnText.value.toDoubleOrNull() == null) {
                                    Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                                } else{
                                    activity.add_capacitor_to_components(components, cSpawnText.value)
                                } },
                            content = { Text(text = "C") })
                        OutlinedTextField(
                            value = cSpawnText.value,
                            onValueChange = {cSpawnText.value = it},
                            label = {
                                Text(text = "value", textAlign = TextAlign.Center)
                            },
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(0.8F)
                            .background(Color.White)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ){
                        // A wire takes no value, so this button has no text field and no check.
                        Button(
                            onClick = { activity.add_wire_to_components(components) },
                            content = { Column() {
                                Text(text = "wire")
                            } }
                            )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(5.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.End
            ){

                // Solving runs on deep copies of the components, so whatever simplyfy does to the
                // map it receives does not reach the map the editor draws. A map of exactly two
                // entries, such as only the "P" and "M" terminals, is not solved at all.
                Button(
                    onClick =
                    {
                        val solvedComponents = components.mapValues { it.value.deepCopy() }.toMutableMap()

                        if(solvedComponents.size != 2) {
                            activity.simplyfy(solvedComponents)

                            // Each pass overwrites the equation, so the value left is that of the
                            // last key in iteration order; if simplification leaves a single
                            // entry, that entry's equation is used.
                            for (key in solvedComponents.keys) {
                                totalEquation.value = solvedComponents[key]!!.equation
                            }

                            // A first sampling over the current range is needed because the
                            // automatic range is derived from this phase data.
                            val temporary = activity.getvalues_for_initial_graph(totalEquation.value, graphFrom.value, graphTo.value)
                            absGraphData.value = temporary.first
                            phaseGraphData.value = temporary.second

                            // -1 marks that no range could be derived automatically
                            val newrange = activity.get_range_automaticaly(phaseGraphData.value, totalEquation.value)
                            if (newrange.first!=-1.0f) {
                                graphFrom.value =
                                    newrange.first.toDouble()
                                graphTo.value =
                                    newrange.second.toDouble()
                            }
                            // Samples again over the range just chosen; when no range was derived,
                            // this repeats the first sampling over the same bounds.
                            val temporary2 = activity.getvalues_for_initial_graph(totalEquation.value, graphFrom.value, graphTo.value)
                            absGraphData.value = temporary2.first
                            phaseGraphData.value = temporary2.second

                            // An equation of "0" means nothing links the terminals, so the view
                            // stays put and a hint is shown. Otherwise the flag is flipped, so
                            // pressing the button in graph view recomputes and then returns to the
                            // editor.
                            if (totalEquation.value != "0") {
                                showgraph.value = !showgraph.value
                            } else
                                Toast.makeText(
                                    context,
                                    "Add or connect components to BLUE and RED",
                                    Toast.LENGTH_LONG
                                ).show()
                        }else{
                            // With two entries nothing is solved and the view never changes; the
                            // hint is only shown in the editor.
                            if(!showgraph.value)
                                Toast.makeText(
                                    context,
                                    "Add or connect components to BLUE and RED",
                                    Toast.LENGTH_LONG
                                ).show()
                        }
                    },

                    content= { Text(text = "graph") }
                )

                // Shown only in graph view: a row of range and frequency fields with the computed
                // impedance, then the magnitude and phase charts.
                if(showgraph.value) {
                    Column(
                        modifier = Modifier
                            .background(Color.White),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top

                        ) {
                            // These states are remembered inside the graph view, so the fields and
                            // the last result reset each time that view is reopened.
                            val frequencyText=remember{mutableStateOf("")}
                            val frequencyFrom=remember{mutableStateOf("")}
                            val frequencyTo=remember{mutableStateOf("")}

                            val resultFromEqactCalc = remember{mutableStateOf(Complex(0.0, 0.0))}

                            val zAmount = remember{mutableStateOf(0.0)}

                            val zPhase = remember{mutableStateOf(0.0)}

                            val zReal = remember{mutableStateOf(0.0)}

                            val zImaginary = remember{mutableStateOf(0.0)}

                            OutlinedTextField(
                                value = frequencyFrom.value,
                                onValueChange = { frequencyFrom.value = it },
                                modifier = Modifier.weight(2F),
                                label = {
                                    Text(text = "Hz from:", textAlign = TextAlign.Start)
                                },
                            )

                            OutlinedTextField(
                                value = frequencyTo.value,
                                onValueChange = { frequencyTo.value = it },
                                modifier = Modifier.weight(1.5F),
                                label = {
                                    Text(text = "Hz to:", textAlign = TextAlign.Start)
                                },
                            )

                            OutlinedTextField(
                                value = frequencyText.value,
                                onValueChange = { frequencyText.value = it },
                                modifier = Modifier.weight(2.3F),
                                label = {
                                    Text(text = "Hz input", textAlign = TextAlign.Start)
                                },
                            )

                            // Re-samples both charts over the range, then, if the "Hz input" field
                            // holds a number, evaluates the equation at that single frequency.
                            Button(
                                onClick = {

                                    if(frequencyFrom.value.toDoubleOrNull() != null && frequencyTo.value.toDoubleOrNull() != null){
                                       // The range is replaced only when both fields hold numbers;
                                       // otherwise the fields are ignored and the previous range
                                       // stays.
                                       graphFrom.value = frequencyFrom.value.toDouble()
                                        graphTo.value = frequencyTo.value.toDouble()
                                    }

                                    val temporary = activity.getvalues_for_initial_graph(totalEquation.value, graphFrom.value, graphTo.value)
                                    absGraphData.value = temporary.first
                                    phaseGraphData.value = temporary.second

                                    if (frequencyText.value.toDoubleOrNull() != null){
                                        // The impedance at that frequency is a complex number
                                        // whose real and imaginary parts fill the displays below.
                                        val result = activity.calculate_value(totalEquation.value, frequencyText.value.toDouble())
                                        resultFromEqactCalc.value = result
                                        // Magnitude is sqrt(re² + im²); for 3 + 4i that gives 5.0.
                                        zAmount.value = sqrt((result.real*result.real)+(result.img*result.img))
                                        // Above 0.01 the magnitude and both parts are rounded to
                                        // round_to_decilal_places; at or below it all three are
                                        // shown unrounded.
                                        if(zAmount.value > 0.01){
                                            zAmount.value = round(zAmount.value,activity.round_to_decilal_places)
                                            zReal.value = round(result.real,activity.round_to_decilal_places)
                                            zImaginary.value = round(result.img,activity.round_to_decilal_places)
                                        } else{
                                            zReal.value = result.real
                                            zImaginary.value = result.img
                                        }

                                        // Phase in degrees from atan(im/re), which lies between
                                        // -90 and 90; for 1 + 1i it is 45.0.
                                        if(result.real != 0.0){
                                            zPhase.value = 180*(atan(result.img/result.real) / Math.PI)
                                        }
                                        else if(result.img == 0.0){
                                            zPhase.value = 0.0
                                        } else{
                                            // Purely imaginary results cannot use the quotient, so
                                            // the sign picks the angle: 0 - 2i gives -90.0 and 0 +
                                            // 2i gives 90.0.
                                            if(result.img < 0){
                                                zPhase.value = -90.0
                                            } else{
                                                zPhase.value = 90.0
                                            }
                                        }
                                        zPhase.value = round(zPhase.value,activity.round_to_decilal_places)
                                    }
                                },
                                modifier = Modifier.weight(1.2F),
                                content = {
                                    Text(text = "result")
                                }
                            )

                            Column(
                                modifier = Modifier
                                    .weight(4f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Polar form, magnitude then angle, e.g. "5.0∠53.13°" for 3 + 4i
                                // rounded to two places.
                                Text(
                                    text = "${zAmount.value}\u2220${zPhase.value}°"
                                )
                                // Rectangular form with the "i" written before the imaginary part,
                                // e.g. "(3.0, i4.0)".
                                Text(
                                    text = "(${zReal.value}, i${zImaginary.value})"
                                )
                            }
                        }
                        // Magnitude chart first, phase chart second, both from the latest
                        // sampling.
                        activity.MyChart(absGraphData.value)
                        activity.MyChart(phaseGraphData.value)
                    }
                }
            }
        }
        // The parts are emitted after the layout Column at the top level of invoke, and only in
        // the editor view.
        if(!showgraph.value) {
        for (id in components.keys) {
            // key(id) ties each part's remembered state to its id rather than to its position in
            // the loop, so adding or removing entries does not shift state onto another part.
            key(id) {
                // The terminals "P" and "M" get one point each with their own drawable; every
                // other entry gets two points, one with true and one with false, plus its body.
                if(id == "P") {
                    activity.DraggablePointComposable(components, id, true, R.drawable.plus)
                } else if(id == "M"){
                    activity.DraggablePointComposable(components, id, true, R.drawable.minus)
                } else{
                    activity.DraggablePointComposable(components, id, true, R.drawable.point)
                    activity.DraggablePointComposable(components, id, false, R.drawable.point)
                    activity.ComponentComposable(components, id)
                }
            }
        }
        // Called during composition, so it runs again on every recomposition of the editor view,
        // after all parts have been emitted.
        activity.connect_near_components(components) }
    }
}
