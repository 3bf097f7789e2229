/*
 * Turns byte or bit counts into short display strings with a 1024-based prefix, and hands the
 * number formatting to a native routine. Both methods share one static StringBuilder that each
 * call clears before building its result, so the returned String is new but the builder is reused.
 */
package com.soldario.aiSystemWidget.Helpers;

public class Converters {
    /**
     * Native formatter that receives the scaled value and the prefix index chosen by the caller.
     */
    private static native String doubleToString(double value, int power);

    private static final String BIT = "b";
    private static final String BYTE = "B";

    private static final int MULTIPLIER = 1024;
    private static final String[] PREFIXES = new String[]{" ", " K", " M", " G", " T"};
    private static final StringBuilder s_srtBuilder = new StringBuilder();

    public static String formatByteValue(long value, final String append) {
        s_srtBuilder.setLength(0);
        // Values under 1024, including zero and any negative value, are printed unscaled with a
        // plain unit, e.g. 512 gives "512 B".
        if ((0 == value) || (value < MULTIPLIER)) {
            s_srtBuilder.append(value).append(" ").append(BYTE);
            if (append != null) {
                s_srtBuilder.append(append);
            }
            return s_srtBuilder.toString();
        } else {
            // The prefix index is the decimal digit count divided by three, capped at T. For 2048,
            // log10 is about 3.31, so power is 1 and the divisor is 1024, and 2.0 is printed with
            // " K".
            final int power = Math.min((int) Math.log10(value) / 3, PREFIXES.length - 1);
            final long divisor = (long) Math.pow(MULTIPLIER, power);
            s_srtBuilder.append(doubleToString(value / (double) divisor, power)).append(PREFIXES[power]).append(BYTE);
            if (append != null) {
                s_srtBuilder.append(append);
            }
            return s_srtBuilder.toString();
        }
    }

    public static String formatBitValue(long value, final String append) {
        s_srtBuilder.setLength(0);
        if ((0 == value) || (value < MULTIPLIER)) {
            s_srtBuilder.append(value).append(" ").append(BIT);
            if (append != null) {
                s_srtBuilder.append(append);
            }
            return s_srtBuilder.toString();
        } else {
            final int power = Math.min((int) Math.log10(value) / 3, PREFIXES.length - 1);
            final long divisor = (long) Math.pow(MULTIPLIER, power);
            s_srtBuilder.setLength(0);
            s_srtBuilder.append(doubleToString(value / (double) divisor, power)).append(PREFIXES[power]).append(BIT);
            if (append != null) {
                s_srtBuilder.append(append);
            }
            return s_srtBuilder.toString();
        }
    }
}
