package com.soldario.aiCharts.Base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A data point with one X and any number of Y values. Attributes not set on the point fall back to
 * the owning series through setSeries.
 */
public final class ChartPoint extends ChartPointAttributes {

	/**
	 * Comparator that could be used to sort collection of the points by X value
	 */
	protected static final Comparator<ChartPoint> X_COMPARATOR = new Comparator<ChartPoint>() {
		@Override
		public int compare(final ChartPoint o1, final ChartPoint o2) {
			// NaN is neither less nor greater than anything here, so it compares equal to every
			// value.
			return o1.m_x < o2.m_x ? -1 : o1.m_x > o2.m_x ? 1 : 0;
		}
	};

	/** X value. */
	private double m_x = Double.NaN;

	/** Y value(s). */
	private double[] m_yValues = null;

	/** Owner series for this point. */
	private ChartSeries m_series = null;

	/** Value that will be used for axis label. */
	private String m_axisLabel = null;

	/**
	 * Initializes a new instance of the ChartPoint class.
	 * 
	 * @param x
	 *            X value
	 * @param yValues
	 *            array of the Y values
	 */
	public ChartPoint(final double x, final double... yValues) {
		m_x = x;
		// The varargs array is stored without copying. An array passed by the caller stays shared
		// with getY.
		m_yValues = yValues;
	}

	/**
	 * Gets the X value for a data point.
	 * 
	 * @return X value
	 */
	public double getX() {
		return m_x;
	}

	/**
	 * Sets the X value for a data point.
	 * 
	 * @param value
	 *            new X value
	 */
	public void setX(final double value) {
		if (m_x != value) {
			// The series is told twice: first with the point as old (null, this) before X changes,
			// then as new (this, null) after.
			if (m_series != null) m_series.onPointsChanged(null, this); // pre-notification
			m_x = value;
			if (m_series != null) m_series.onPointsChanged(this, null); // post-notification
		}
	}

	/**
	 * Gets the Y value of a data point.
	 * 
	 * @return Y values (double)
	 */
	public double[] getY() {
		return m_yValues;
	}

	/**
	 * Gets the Y value of a data point.
	 * 
	 * @param index
	 *            The zero-based index to look for the Y value.
	 * @return Y value
	 */
	public double getY(final int index) {
		return m_yValues[index];
	}

	/**
	 * Sets the Y value(s) of a data point.
	 * 
	 * @param yValues
	 *            new Y values for the data point
	 */
	public void setY(final double... yValues) {
		// Arrays.equals compares element by element, so equal values produce no change message.
		if (Arrays.equals(m_yValues, yValues) == false) {
			m_yValues = yValues;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, this, this));
		}
	}

	/**
	 * Sets the point axis label.
	 * 
	 * @param label
	 *            the value representing the unique label for the point
	 */
	public void setAxisLabel(final String label) {
		m_axisLabel = label;
	}

	/**
	 * Gets axis label of the point.
	 * 
	 * @return the axis label
	 */
	public String getAxisLabel() {
		return m_axisLabel;
	}

	@Override
	public String toString() {
		return getFormatedLabel();
	}

	/**
	 * (Protected method) Sets series, base attributes of the point.
	 * 
	 * @param series
	 *            parent series of the point
	 */
	protected void setSeries(final ChartSeries series) {
		m_series = series;
		setBaseAttributes(series);
	}

	/**
	 * (Protected method) Gets the series in which this point exists.
	 * 
	 * @return series of the current point - owner
	 */
	protected ChartSeries getSeries() {
		return m_series;
	}

	@Override
	protected Integer getLocalBackColor() {
		Integer color = super.getLocalBackColor();

		// check color per point mode and create special color for point
		if (color == null && m_series.getType().colorPerPoint() == true) {
			// The per-point color is picked by the point's index in its series. indexOf is a
			// linear search.
			color = m_series.getPalette().getColor(m_series.getPoints().indexOf(this));
		}
		return color;
	}

	@Override
	public String getFormatedLabel() {
		// Precedence: the label format first, then the label text, then the Y value at the series'
		// YValueIndex (the first Y value for a point not in a series), rounded.
		String formated = getLabel();

		ChartStringFormat fmt = getLabelFormatInst();
		if (fmt != null)
			formated = fmt.toString(this);
		else if (formated == null)
			formated = Double.toString(ChartStringFormat.roundDouble(m_yValues[
					m_series == null ? 0 : m_series.getPointDeclaration().YValueIndex]));

		return formated;
	}

	@Override
	protected void onChanged(final ChangeMessage message) {
		// The series is notified before the base handler runs.
		if (m_series != null) m_series.onChanged(message);
		super.onChanged(message);
	}

	@Override
	protected ChartEngine getChart() {
		return m_series == null ? null : m_series.getChart();
	}

}
