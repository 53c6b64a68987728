package com.example.easyrlc

// One point of a chart: a frequency in Hz and the value there.
data class MyGraphData(val frequency: Double, val value: Double)
