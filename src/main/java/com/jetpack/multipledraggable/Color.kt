package com.jetpack.multipledraggable

import androidx.compose.ui.graphics.Color

// The toolbar's colour.
val purple500 = Color(0xFF6200EE)
