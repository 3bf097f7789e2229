/*
 * A bare View that draws nothing of its own. It feeds the framework's built-in scrollbar with a
 * range, a thumb size and a position set from outside, so the thumb shows scrolling done
 * elsewhere. Each setter stores its value and invalidates the view to redraw it, and both axes
 * report the same three values.
 */
package com.soldario.aiSystemWidget.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScrollBar extends View {
    private int m_extent; // Size of the visible part of the range (the thumb size)
    private int m_offset; // Specifies the offset of the view.
    private int m_range; // Total range covered by the scrollbar.
    /**
     * When true, the offset is measured from the far end of the range.
     */
    private boolean m_isInverted;

    public ScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        m_range = 0;
        m_extent = 0;
        m_offset = 0;
    }

    public ScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return m_range;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return m_range;
    }


    @Override
    protected int computeHorizontalScrollExtent() {
        return m_extent;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return m_extent;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Mirrors the position. For example, with range 100, extent 20 and offset 10, the thumb
        // sits at 100 - 20 - 10 = 70.
        return (m_isInverted ? m_range - m_extent - m_offset : m_offset);
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (m_isInverted ? m_range - m_extent - m_offset : m_offset);
    }

    public void setOffset(int value) {
        m_offset = value;
        invalidate();
    }

    public void setExtent(int value) {
        m_extent = value;
        invalidate();
    }

    public void setRange(int range) {
        m_range = range;
        invalidate();
    }

    public void setInverted(boolean value) {
        m_isInverted = value;
        invalidate();
    }
}
