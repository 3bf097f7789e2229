/*
 * Formats each number by truncating it to a long (2.9 becomes 2) and appending
 * Converters.formatBitValue's text with a "/s" suffix, in place of DecimalFormat's own digits.
 */
package com.soldario.aiSystemWidget.Data;

import com.soldario.aiSystemWidget.Helpers.Converters;

import java.text.DecimalFormat;
import java.text.FieldPosition;

public class NetworkLabelFormat extends DecimalFormat
{

    @Override
    public StringBuffer format(double value, StringBuffer dest, FieldPosition fieldPosition)
    {
        dest.append(Converters.formatBitValue((long)value, "/s"));
        return dest;
    }

}
