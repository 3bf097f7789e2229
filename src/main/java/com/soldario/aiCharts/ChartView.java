package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.Base.IInvalidateListener;
import com.soldario.aiCharts.Base.MathUtils;
import com.soldario.aiCharts.Enums.CoordinateSystem;
import com.soldario.license.LicenseValidationException;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Chart realization. This control hosts chart rendering.<br>
 * <br>
 * There a set of helper link methods to allow user to work with chart without
 * accessing engine. Helpers that just return internal engine properties allow you
 * to change Areas collection, series collection etc.
 */
public class ChartView extends View {
	// panning constants
	public static final int PANNING_NONE = 0, PANNING_VERTICAL = 1, PANNING_HORIZONTAL = 2, PANNING_BOTH = PANNING_HORIZONTAL | PANNING_VERTICAL;

	private String mErrorToast = null;

	// real chart model
	private ChartEngine m_chart = null;

	// invalidate listener
	private final IInvalidateListener m_invalidateListener = new IInvalidateListener() {
		// Any change reported by the engine triggers a redraw of this view.
		@Override public void onInvalidate() {
			invalidate();
		}
	};

	// panning feature
	private int m_panning = PANNING_NONE; // controls *panning* feature
	private PointF m_touchPoint = new PointF(); // helps with *panning*
	private boolean m_animScrolling = true;

	private VelocityTracker m_velocityTracker = null; // helps in panning
	private AxisFlingRunnable m_flingRunnable = null; // fling helper

	/**
	 * Initializes a new instance of the ChartView class. Initializes the control from the
	 * information in the attribute set.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// A license failure is caught so the view still inflates. The message is kept and shown as
		// a toast once the window becomes visible.
		try {
			if(null != attrs) {
				// create chart/engine
				final int chart = attrs.getAttributeResourceValue(null, "chart", -1); //$NON-NLS-1$
				// -1 means the "chart" attribute is absent, so a default engine is created instead
				// of parsing an XML resource.
				if(-1 != chart) {
					setChart(chart);
				} else {
					setChart(new ChartEngine());
				}
			} else {
				setChart(new ChartEngine());
			}
		} catch (LicenseValidationException e) {
			setErrorToast(e.getMessage());
		}
	}

	/**
	 * Initializes a new instance of the ChartView class.
	 * @param context
	 */
	public ChartView(Context context) {
		this(context, null);
	}

	/**
	 * Initializes a new instance of the ChartView class. Initializes the control from the
	 * information in the attribute set.
	 * @param context
	 * @param attrs
	 */
	public ChartView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	private void setErrorToast(final String message) {
	    mErrorToast = message;
	}

	/**
	 * Sets the panning orientation.
	 * @param panning
	 */
	public void setPanning(int panning) {
		m_panning = panning;
	}

	/**
	 * Gets the Chat engine used for rendering
	 * @return
	 */
	public ChartEngine getChart() { return m_chart; }

	/**
	 * Gets or Sets whenever panning should be animated.
	 */
	public void setAnimatablePanning(boolean animScrolling) { this.m_animScrolling = animScrolling; }
	public boolean isAnimatablePanning() { return this.m_animScrolling; }

	/**
	 * Sets new chart model.
	 * @param chart
	 * @throws {@link LicenseValidationException}
	 */
	public void setChart(ChartEngine chart) throws LicenseValidationException {
		if(null == chart) { throw new NullPointerException("chart"); } //$NON-NLS-1$

		// new - current difference
		if(m_chart != chart) {
			// remove from the old model
			if(null != m_chart) { m_chart.removeInvalidateListener(m_invalidateListener); }

			// assign and subscribe
			m_chart = chart;
			// The engine is assigned and subscribed before the license check, so it stays attached
			// even when the check throws. requestLayout is then skipped.
			m_chart.addInvalidateListener(m_invalidateListener);

			// validate license stuff
			if(null != m_chart && (null == ChartEngine.LICENSE || !ChartEngine.LICENSE.isValid())) {
				if(null != ChartEngine.LICENSE && ChartEngine.LICENSE.isExpired()) {
					throw new LicenseValidationException("License is expired.");
				} else {
					throw new LicenseValidationException("License is not valid.");
				}
			}

			requestLayout();
		} // not a new chart
	}

	/**
	 * Sets new chart model.
	 * @param resId - chart identifier
	 */
	public void setChart(int resId) {
		final Resources res = getResources();
		final XmlPullParser parser = res.getXml(resId);
		this.setChart(new ChartEngine(res, parser));
	}

	/**
	 * Returns the color palette that is used for the series without custom colors specified.
	 * @return the color palette.
	 */
	public ChartPalette getPalette() {
		return null != this.m_chart ? this.m_chart.getPalette() : null;
	}

	/**
	 * Sets the color palette that is used for the series without custom colors specified.
	 * @param value - color palette.
	 */
	public void setPalette(ChartPalette value) {
		if (null != this.m_chart) {
			this.m_chart.setPalette(value);
		}
	}

	/**
	 * Enables/disable hit testing feature on chart elements.
	 * @param enabled - whenever hit testing is enabled.
	 */
	public void setHitTestEnabled(boolean enabled) { if (null != this.m_chart) { this.m_chart.setHitTestEnabled(enabled); } }

	/** Returns a boolean value that indicates whether hit testing feature on chart elements is enabled. */
	public boolean isHitTestEnabled() {	return null != this.m_chart ? this.m_chart.isHitTestEnabled() : false; }

	/**
	 * Performs a hit test on the specified x- and y-coordinates.
	 * @param x - The x-coordinate that must fall within the hit testing region of the element.
	 * @param y - The y-coordinate that must fall within the hit testing region of the element.
	 * @return a List{Object} of items at test position.
	 */
	public List<Object> hitTest(int x, int y) { return null != this.m_chart ? this.m_chart.hitTest(x, y) : null; }

	/**
	 * Adds new is to chart for internal chart model
	 * @return new created chart area (or null if this is not possible)
	 */
	public ChartArea addArea() {
		ChartArea result = null;
		if (null != m_chart) {
			result = new ChartArea();
			m_chart.getAreas().add(result);
		}

		return result;
	}

	/**
	 * Collection of Areas attached to this chart.
	 * @see setChart
	 */
	public ChartCollection<ChartArea> getAreas() { return null != m_chart ? m_chart.getAreas() : null; };

	/**
	 * Collection of Series attached to this chart. Its collection used to define data for display.
	 * @see setChart
	 */
	public ChartNamedCollection<ChartSeries> getSeries() { return null != m_chart ? m_chart.getSeries() : null; };

	/**
	 * Collection of Legends attached to this chart.
	 * @see setChart
	 */
	public ChartCollection<ChartLegend> getLegends() { return null != m_chart ? m_chart.getLegends() : null; };

	/**
	 * Collection of Titles like chart caption, Y axis caption etc.
	 * @see setChart
	 */
	public ChartCollection<ChartTitle> getTitles() { return null != m_chart ? m_chart.getTitles() : null; };

	/**
	 * Processes touch events (panning and fling scrolling)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// With panning off or no engine, touches go to the default View handling.
		if (null != m_chart && PANNING_NONE != m_panning) {
			if(null != m_velocityTracker) { m_velocityTracker.addMovement(event); }
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A tracker exists only when animated panning is on, so a fling on ACTION_UP
					// happens only in that mode.
					if(m_animScrolling) { m_velocityTracker = VelocityTracker.obtain(); }
					// Stops any running fling so the new touch takes control of the axes.
					if(null != m_flingRunnable) { m_flingRunnable.finish(); }
					m_touchPoint.set(event.getX(), event.getY());
					break;

				case MotionEvent.ACTION_MOVE: {
					final float x = event.getX();
					final float y = event.getY();
					// Get the first area that contains the touch point and handle move of the axis
					for (final ChartArea area : m_chart.getAreas()) {
						// check for scrolling
						if (area.getCoordinateSystem() == CoordinateSystem.Cartesian && area.getBounds().contains((int)x, (int)y)) {
							// Bit test, so PANNING_BOTH pans both axes.
							if ((m_panning & PANNING_HORIZONTAL) == PANNING_HORIZONTAL) {
								final ChartAxis axis = area.getDefaultXAxis();
								final float diffX = x - m_touchPoint.x;
								// The drag is normalised by the axis width. For example, a 100 px
								// drag on a 400 px axis gives an offset of 0.25.
								final float offset = diffX / axis.getBounds().width();
								this.moveAxis(axis, offset);
							}
							if ((m_panning & PANNING_VERTICAL) == PANNING_VERTICAL) {
								final ChartAxis axis = area.getDefaultYAxis();
								final float diffY = y - m_touchPoint.y;
								// Negated because screen y grows downward while axis values grow
								// upward.
								final float offset = -diffY / axis.getBounds().height();
								this.moveAxis(axis, offset);
							}

							// handled
							break;
						}
					}

					// Updated on every move, even when no area was hit, so each move applies only
					// the delta since the previous event.
					m_touchPoint.set(x, y);
					break;
				}

				case MotionEvent.ACTION_CANCEL:
					if(null != m_velocityTracker) { m_velocityTracker.recycle(); m_velocityTracker = null; }
					break;

				case MotionEvent.ACTION_UP:
					if(null != m_velocityTracker) {
						// Created on first use and reused for later flings.
						if(null == m_flingRunnable) { m_flingRunnable = new AxisFlingRunnable(); }
						ChartAxis xAxis = null, yAxis = null;
						for (final ChartArea area : m_chart.getAreas()) {
							// The area is chosen at the release point. Only its default axes for
							// the enabled directions are flung, and an axis left null is not
							// scrolled.
							if (area.getCoordinateSystem() == CoordinateSystem.Cartesian && area.getBounds().contains((int)event.getX(), (int)event.getY())) {
								if ((m_panning & PANNING_HORIZONTAL) == PANNING_HORIZONTAL) { xAxis = area.getDefaultXAxis(); }
								if ((m_panning & PANNING_VERTICAL) == PANNING_VERTICAL) { yAxis = area.getDefaultYAxis(); }
								// Only the first Cartesian area under the point is used.
								break; // we need to select just first chart area (and it axis as well)
							}
						}

						// A unit of 1000 ms gives velocities in pixels per second.
						m_velocityTracker.computeCurrentVelocity(1000); // in pixels per second
						// X velocity is negated because a rightward drag lowers the axis position
						// (see moveAxis). Y is not negated because a downward drag raises it, so
						// the fling keeps the direction of the preceding drag.
						m_flingRunnable.start(xAxis, yAxis, - (int) m_velocityTracker.getXVelocity(), (int) m_velocityTracker.getYVelocity());
						// Recycled and cleared so a later gesture with animation off finds no
						// tracker and does not fling.
						m_velocityTracker.recycle();
						m_velocityTracker = null;
					}
					break;

				default:
					break;
			}

			// processed
			result = true;
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}

	/**
	 * Implement this to do your drawing.
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(null != m_chart) { m_chart.draw(canvas); }

		super.onDraw(canvas);
	}

	/**
	 * Called from layout when this view should assign a size and position to each of its children. Derived classes with
	 * children should override this method and call layout on each of their children.
	 * @param changed - This is a new size or position for this view
	 * @param left - Left position, relative to parent
	 * @param top - Top position, relative to parent
	 * @param right - Right position, relative to parent
	 * @param bottom - Bottom position, relative to parent
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(null != m_chart) {
			// get new chart rectangle
			final Rect chartBounds = new Rect(0, 0, right - left, bottom - top);
			chartBounds.left += getPaddingLeft();
			chartBounds.top += getPaddingTop();
			chartBounds.right -= getPaddingRight();
			chartBounds.bottom -= getPaddingBottom();

			// set new chart rectangle
			m_chart.setBounds(chartBounds);
		}

		// pass to base
		super.onLayout(changed, left, top, right, bottom);
	}

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // show license error, if any, once the view becomes visible
        if (visibility == View.VISIBLE) {
            // The toast is shown every time the window becomes visible while a message is stored.
            if (!TextUtils.isEmpty(mErrorToast)) {
                Toast.makeText(getContext(), mErrorToast, Toast.LENGTH_LONG).show();
            }
        }
    }

	// /////////////////////////////////////////////////////////////
	// Helper methods

	private void moveAxis(ChartAxis axis, final float ratio) {
		// absolute scroll coefficient
		final ChartAxisScale scale = axis.getScale();
		final Double zoomSize = scale.getZoomSize();
		// A null zoom size means the axis is not zoomed, so there is nothing to pan.
		if (null != zoomSize) {
			// The ratio is a fraction of the axis length in pixels and is scaled by the visible
			// window size. For example, with zoomSize 20 and ratio 0.25 the position drops by 5.
			final double offset = -ratio * zoomSize;

			// clamp
			final double position = MathUtils.clamp(scale.getZoomPosition() + offset, scale.getRealMinimum(), scale.getRealMaximum() - zoomSize);

			// scroll to
            scale.scroll(position);
		}
	}

	// //////////////////////////////////////////////////
	// embedded classes

	/**
	 * Performs the fling animation of the axes scroll positions.
	 */
	class AxisFlingRunnable implements Runnable {
		private int m_xMax = 0, m_yMax = 0;
        private ChartAxisScale m_xScale = null;
        private ChartAxisScale m_yScale = null;
		private final Scroller m_scroller = new Scroller(getContext());

		public AxisFlingRunnable() {}

		/**
		 * Start
		 * @param xAxis
		 * @param yAxis
		 * @param xVelocity
		 * @param yVelocity
		 */
		public void start(final ChartAxis xAxis, final ChartAxis yAxis, final float xVelocity, final float yVelocity) {
			// prepare scroller: need coefficient
			int x = 0, y = 0;
			if(null != xAxis) {
				m_xScale = xAxis.getScale();
                // The scroller works in integer pixels spanning the whole data range. For example,
                // a 400 px axis with real size 100 and zoom size 20 gives a maximum of 2000.
                m_xMax = this.getScrollMax(xAxis.getBounds().width(), m_xScale);
				// The current window position is converted into that pixel range so the fling
				// starts from where the axis is now.
				x = this.getScrollCoeficient(m_xScale, m_xMax);
			}
			if(null != yAxis) {
				m_yScale = yAxis.getScale();
                m_yMax = this.getScrollMax(yAxis.getBounds().height(), m_yScale);
				y = this.getScrollCoeficient(m_yScale, m_yMax);
			}

			// start animation with this
			m_scroller.fling(x, y, (int) xVelocity, (int) yVelocity, 0, m_xMax, 0, m_yMax);

			// start animation
			post(this);
		}

		/**
		 * Finish animation
		 */
		public void finish() {
			if (!m_scroller.isFinished()) {
				m_scroller.abortAnimation();
			}

            // Scales are cleared so a later start that sets only one axis does not also move an
            // axis from the previous fling.
            m_xScale = null;
            m_yScale = null;
            m_xMax = 0;
            m_yMax = 0;
		}

		/**
		 * Returns the biggest scroller coefficient
		 * @param axisSize - axis pixels size
		 * @param axisScale - axis scale (absolute)
		 * @return
		 */
		private int getScrollMax(final float axisSize, final ChartAxisScale axisScale) {
			// converts maximum axis value to the scroller maximum value
			return (null != axisScale && null != axisScale.getZoomSize()) ? (int) (axisSize * axisScale.getRealSize() / axisScale.getZoomSize()) : 0;
		}

		/**
		 * Returns scroller coefficient (normalized size (0, MAX)
		 * @param axisScale
		 * @param maxSize
		 * @return
		 */
        private int getScrollCoeficient(final ChartAxisScale axisScale, final int maxSize) {
			// converts axis absolute position to the scroller range
            int result = 0;
            if (null != axisScale && null != axisScale.getZoomSize()) {
                // For example, with zoom position 30, minimum 0, real size 100, zoom size 20 and
                // max 2000, the result is 2000 * 30 / 80 = 750.
                final double absolutePosition = axisScale.getZoomPosition() - axisScale.getRealMinimum();
                final double absolutemax = axisScale.getRealSize() - axisScale.getZoomSize();
                result = (int) (maxSize * absolutePosition / absolutemax);
            }

			return result;
		}

        private void setScrollCoeficient(ChartAxisScale axisScale, int scrollValue, int scrollMax) {
            if (null != axisScale && null != axisScale.getZoomSize()) {
                // convert from nirmalized scale to the real scale
                final double absolutemax = axisScale.getRealMaximum() - axisScale.getRealMinimum() - axisScale.getZoomSize();
                // The inverse of getScrollCoeficient. For example, 750 * 80 / 2000 + 0 gives
                // position 30 again.
                final double newPosition = axisScale.getRealMinimum() + scrollValue * absolutemax / scrollMax;

                // scroll
                axisScale.scroll(newPosition);
            }
        }

		/**
		 * Re-posts itself each frame until the scroller finishes, moving each tracked scale to the
		 * scroller's current value.
		 */
		@Override
		public void run() {
			// have we finished
			if(m_scroller.computeScrollOffset()) {

				if(null != m_xScale) { setScrollCoeficient(m_xScale, m_scroller.getCurrX(), m_xMax); }
				if(null != m_yScale) { setScrollCoeficient(m_yScale, m_scroller.getCurrY(), m_yMax); }

				// continue animation
				post(this);
			} // scroller.computeScrollOffset()
		} // run()
	} // AxisFlingRunnable
}
