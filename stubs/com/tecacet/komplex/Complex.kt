// Stand-in for the com.tecacet:komplex library, which no registry reached here serves: complex numbers
// with only the members that EasyRLC calls.
package com.tecacet.komplex

data class Complex(val real: Double, val img: Double) {
    operator fun plus(other: Complex) = Complex(real + other.real, img + other.img)

    operator fun minus(other: Complex) = Complex(real - other.real, img - other.img)

    operator fun times(other: Complex) =
        Complex(real * other.real - img * other.img, real * other.img + img * other.real)

    operator fun div(other: Complex): Complex {
        val d = other.real * other.real + other.img * other.img
        return Complex((real * other.real + img * other.img) / d, (img * other.real - real * other.img) / d)
    }
}
