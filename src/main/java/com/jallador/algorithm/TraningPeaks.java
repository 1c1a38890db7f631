/*
 * Declares an empty public class with no fields or methods.
 */
package com.jallador.algorithm;

public class TraningPeaks {
}
