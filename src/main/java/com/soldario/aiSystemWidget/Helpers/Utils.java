/*
 * Rounds a double to N decimals: round(3.14159, 2) gives 3.14.
 */
package com.soldario.aiSystemWidget.Helpers;

public class Utils {
    public static double round(double value, int digitsAfterPoint) {
        int multiplier = (int) Math.pow(10, digitsAfterPoint);
        return Math.round(multiplier * value) / (double) multiplier;
    }
}
