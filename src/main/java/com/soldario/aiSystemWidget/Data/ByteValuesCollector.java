/*
 * Keeps the most recent byte samples in a fixed-size ring buffer. add writes at m_nextElement and
 * wraps to slot 0 only on the add after the buffer is full, and that wrap also marks every slot as
 * filled. toByteArray copies the newest values oldest first, and average takes the mean of the
 * filled slots.
 */
package com.soldario.aiSystemWidget.Data;

import com.soldario.aiSystemWidget.Exceptions.WidgetException;

public class ByteValuesCollector
{
    private final byte[] m_values;
    private final int    m_size;

    /**
     * Equals m_size right after the buffer fills, until the next add wraps it back to slot 0.
     */
    private int     m_nextElement;
    private boolean m_haveAllValues;
    /**
     * True only for the single add that wrapped; the following add resets it.
     */
    private boolean m_isOverflown;

    public ByteValuesCollector(final int size)
    {
        m_size = size;
        m_values = new byte[size];
    }

    public void add(final byte value)
    {
        if (m_nextElement == m_size)
        {
            m_nextElement = 0;
            m_isOverflown = m_haveAllValues = true;
        }
        else
        {
            m_isOverflown = false;
        }

        m_values[m_nextElement++] = value;
    }

    public byte current()
    {
        // m_nextElement is 0 only before the first add, because a wrapping add moves it to 1 at
        // once, so this branch reads the still-zero last slot.
        return m_nextElement == 0 ? m_values[m_size - 1] : m_values[m_nextElement - 1];
    }

    public byte[] toByteArray(final int limit)
    {
        if (limit > m_size)
        {
            throw new WidgetException("Limit value for values collector cannot exceed its size");
        }

        final int nextElementIndex = m_nextElement;
        final int retValuesSize = m_haveAllValues
                ? limit : Math.min(nextElementIndex, limit);

        final byte[] retValues = new byte[retValuesSize];
        // E.g. size 5 after adding 1 to 7 holds [6,7,3,4,5] with m_nextElement 2; limit 3 gives
        // start -1, which wraps to 4, so slots 4,0,1 return 5,6,7.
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
            startingPos = (startingPos < 0) ? 0 : startingPos;

            for (int i = 0; i < retValuesSize; ++i)
            {
                retValues[i] = m_values[startingPos + i];
            }
        }

        return retValues;
    }

    /**
     * Mean of the stored values; once wrapped, every slot counts. Integer division truncates, e.g.
     * 3 and 4 give 3. With no values yet it is 0.
     */
    public byte average()
    {
        final int limit = m_haveAllValues ? m_size : m_nextElement;

        int summ = 0;
        for (int i = 0; i < limit; ++i)
        {
            summ += m_values[i];
        }

        return limit == 0 ? 0 : (byte) (summ / limit);
    }

    public boolean isOverflown()
    {
        return this.m_isOverflown;
    }
}
