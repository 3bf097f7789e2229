/*
 * Keeps the most recent long samples in a fixed-size ring buffer. add writes at m_nextElement and
 * wraps to slot 0 only on the add after the buffer is full, and that wrap also sets
 * m_haveAllValues, which is never cleared. toLongArray returns up to limit of the newest values
 * oldest first, and average takes the mean of the filled slots.
 */
package com.soldario.aiSystemWidget.Data;

import com.soldario.aiSystemWidget.Exceptions.WidgetException;

public class LongValuesCollector
{
    private final long[]  m_values;
    private final int     m_size;

    private int     m_nextElement;
    private boolean m_haveAllValues;
    private boolean m_isOverflown;

    public LongValuesCollector(final int size)
    {
        m_size = size;
        m_values = new long[size];
    }

    public void add(final long value)
    {
        if (m_nextElement == m_size)
        {
            m_nextElement = 0;
            // m_isOverflown stays true only until the next add, which resets it.
            m_isOverflown = m_haveAllValues = true;
        }
        else
        {
            m_isOverflown = false;
        }

        m_values[m_nextElement++] = value;
    }

    public long current()
    {
        // m_nextElement is 0 only before any add, so this branch returns the untouched last slot,
        // 0.
        return m_nextElement == 0 ? m_values[m_size - 1] : m_values[m_nextElement - 1];
    }

    public long[] toLongArray(final int limit)
    {
        if (limit > m_size)
        {
            throw new WidgetException("Limit value for values collector cannot exceed its size");
        }

        final int nextElementIndex = m_nextElement;
        final int retValuesSize = m_haveAllValues
                ? limit : Math.min(nextElementIndex, limit);

        final long[] retValues = new long[retValuesSize];
        int startingPos = nextElementIndex - limit;

        if (m_haveAllValues == true)
        {
            startingPos = (startingPos < 0) ? startingPos + m_size : startingPos;

            for (int i = 0; i < retValuesSize; ++i)
            {
                retValues[i] = m_values[(startingPos + i) % m_size];
            }
        }
        else
        {
            // Before wrapping, only the slots below m_nextElement hold data: e.g. [1,2,3] with
            // limit 2 starts at 1 and returns 2,3, while limit 4 is clamped to start 0 and returns
            // all three.
            startingPos = (startingPos < 0) ? 0 : startingPos;

            for (int i = 0; i < retValuesSize; ++i)
            {
                retValues[i] = m_values[startingPos + i];
            }
        }

        return retValues;
    }

    /**
     * Mean of the stored values; once wrapped, every slot counts. The division truncates, e.g. 3
     * and 4 give 3. With no values yet it is 0.
     */
    public long average()
    {
        // Once wrapped, every slot has been written, so all m_size slots count.
        final int limit = m_haveAllValues ? m_size : m_nextElement;

        long summ = 0;
        for (int i = 0; i < limit; ++i)
        {
            summ += m_values[i];
        }

        return limit == 0 ? 0 : summ / limit;
    }

    public boolean isOverflown()
    {
        return this.m_isOverflown;
    }

}
