package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.soldario.aiCharts.Enums.Alignment;

import java.util.Hashtable;

/**
 * Represents base class for all the objects that contain attributes that could
 * be defined on the level of point or level of series.
 */
public abstract class ChartPointAttributes extends ChartElement {

	/**
	 * Default background color of the item.
	 */
	private static final int c_backColor = Color.WHITE;
	/**
	 * Default border color of the item.
	 */
	private static final int c_borderColor = Color.BLACK;
	/**
	 * Default line width.
	 */
	private static final int c_lineWidth = 2;
	/**
	 * Tell if label should be drawn or not.
	 */
	private static final boolean c_showLabel = false;
	/**
	 * Distance between markers and labels (in pixels).
	 */
	private static final Integer c_labelPadding = 4;
	/**
	 * Horizontal alignment of the label related to marker.
	 */
	private static final Alignment c_hLabelAlignment = Alignment.Center;
	/**
	 * Vertical alignment of the label related to marker.
	 */
	private static final Alignment c_vLabelAlignment = Alignment.Center;
	/**
	 * Size of the markers.
	 */
	private static final Point c_markerSize = new Point(10, 10);
	/**
	 * Default paint for the text.
	 */
	private static final Paint c_defPaint = new Paint();
	/**
	 * Background color for this point.
	 */
	private Integer m_backColor = null;
	/**
	 * Background Drawable for this point. It could be simple color or bmp or
	 * custom drawing object.
	 */
	private Drawable m_backDraweble = null;
	/**
	 * Set to <b>true</b> to enable background image filter for this point.
	 */
	private Boolean m_filterEnabled = null;
	/**
	 * Marker image or drawing object.
	 */
	private Drawable m_markerDraweble = null;
	/**
	 * Background image for label. It could be simple color, 9-patch image or
	 * canvas image.
	 */
	private Drawable m_labelBackground = null;
	/**
	 * Border color of the point.
	 */
	private Integer m_borderColor = null;
	/**
	 * Width of the line.
	 */
	private Integer m_lineWidth = null;
	/**
	 * Text that should represent the label for the point.
	 */
	private String m_label = null;
	/**
	 * Value used to set visibility of the label for the point.
	 */
	private Boolean m_showLabel = null;
	/**
	 * Horizontal alignment of the label for a point.
	 */
	private Alignment m_hLabelAlignment = null;
	/**
	 * Vertical alignment of the label for a point.
	 */
	private Alignment m_vLabelAlignment = null;
	/**
	 * Defines the size of the marker image.
	 */
	private Point m_markerSize = null;
	/**
	 * Distance between the marker and label.
	 */
	private Integer m_labelPadding = null;
	/**
	 * User value that could be attached to each point or series.
	 */
	private Object m_tag = null;
	/**
	 * Paint that will be used to draw all the text data. It also could be
	 * defined on the level canvas or series.
	 */
	private Paint m_textPaint = null;
	/**
	 * Format for the label of the point.
	 */
	private ChartStringFormat m_labelFormat = null;
	/**
	 * Dictionary that holds all values of the custom attributes.
	 */
	private Hashtable<ChartCustomAttribute<?>, Object> m_customAttributes = null;
	/**
	 * Base attributes that could be used to lookup certain custom attribute.
	 */
	private ChartPointAttributes m_baseAttributes = null;

	/**
	 * Static initializer.
	 */
	static {
		// One shared paint serves every instance with no paint in its chain. Changing it affects
		// all of them.
		c_defPaint.setColor(Color.WHITE);
	}

	/**
	 * Sets the value of a custom attribute.
	 * 
	 * @param customAttr
	 *            {@link ChartCustomAttribute} attribute that defines the
	 *            variable
	 * @param value
	 *            <b>TValue</b> value to set
	 * @param <TValue>
	 *            type for value of the variable
	 */
	public <TValue> void setAttribute(final ChartCustomAttribute<TValue> customAttr, final TValue value) {
		// The map is created only on the first set.
		if (m_customAttributes == null) m_customAttributes = new Hashtable<ChartCustomAttribute<?>, Object>();

		// Hashtable rejects null keys and values, so a null value throws NullPointerException
		// here.
		m_customAttributes.put(customAttr, value);

		onChanged(new ChangeMessage(ChangeMessage.ActionType.Unknown, this, this));
	}

	/**
	 * Retrieves the value of a custom attribute.
	 * 
	 * @param customAttr
	 *            attribute info
	 * @param <TValue>
	 *            <b>TValue</b> generic type to return value of the attribute
	 * @return value of the attribute
	 */
	public <TValue> TValue getAttribute(final ChartCustomAttribute<TValue> customAttr) {
		// Lookup order: a key present in the local map, then the base chain, then the attribute's
		// DefaultValue. A key stored locally wins even over the base.
		return m_customAttributes != null && m_customAttributes.containsKey(customAttr) ? (TValue) m_customAttributes
				.get(customAttr) : m_baseAttributes != null ? m_baseAttributes.<TValue> getAttribute(customAttr)
				: customAttr.DefaultValue;
	}

	/** Gets the background color of the data point. */
	public int getBackColor() {
		// Goes through getLocalBackColor so ChartPoint can supply a per-point palette color.
		// Without any value in the chain the result is white.
		final Integer color = getLocalBackColor();
		return color == null ? m_baseAttributes != null ? m_baseAttributes.getBackColor() : c_backColor : color;
	}

	/** Sets the background color of the data point. */
	public void setBackColor(final Integer _backColor) {
		if (m_backColor != _backColor) {
			this.m_backColor = _backColor;
			onChanged(ChangeMessage.EMPTY);
		}
	}

	/** User specific data. */
	public void setTag(final Object tag) {
		m_tag = tag;
	}

	/** User specific data. */
	public Object getTag() {
		return m_tag;
	}

	/** Gets the background image used for certain point. */
	public Drawable getBackDrawable() {
		// Every getter below follows the same rule: a local value wins, otherwise the base chain
		// answers, otherwise the constant default (or null) is returned.
		return m_backDraweble == null ? m_baseAttributes != null ? m_baseAttributes.getBackDrawable() : null
				: m_backDraweble;
	}

	/**
	 * Sets the Background image used to draw the point. It will override
	 * background color of the point. Pieces of canvas, 9-patch images,
	 * Bitmap-s could be used as the background for the point.
	 */
	public void setBackDrawable(final Drawable drawable) {
		if (m_backDraweble != drawable) {
			// The old drawable's callback is cleared before the swap. The new drawable gets the
			// current chart's callback, or none when not attached.
			setDrawableCallBack(m_backDraweble, null);

			m_backDraweble = drawable;

			setDrawableCallBack(m_backDraweble, getChart());

			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets background image of the point label.
	 * 
	 * @return drawable for label background or <b>NULL</b> if default will be
	 *         used
	 */
	public Drawable getLabelBackground() {
		return m_labelBackground == null ? m_baseAttributes != null ? m_baseAttributes.getLabelBackground() : null
				: m_labelBackground;
	}

	/**
	 * Sets the background image used to draw the label of the point.
	 * 
	 * @param drawable
	 *            the background object
	 */
	public void setLabelBackground(final Drawable drawable) {
		if (m_labelBackground != drawable) {
			setDrawableCallBack(m_labelBackground, null);

			this.m_labelBackground = drawable;

			setDrawableCallBack(m_labelBackground, getChart());

			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets padding between area of the marker and text.
	 * 
	 * @return padding
	 */
	public Integer getLabelPadding() {
		return m_labelPadding == null ? m_baseAttributes != null ? m_baseAttributes.getLabelPadding()
				: c_labelPadding : m_labelPadding;
	}

	/**
	 * Sets padding between marker entity and the label.
	 * 
	 * @param padding
	 *            gap between marker and label
	 */
	public void setLabelPadding(final Integer padding) {
		// Changes here and in the setters below fire a PropertyChanged message with no sender or
		// target.
		if (m_labelPadding != padding) {
			m_labelPadding = padding;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Sets paint that will be used to draw text of the point.
	 * 
	 * @param paint
	 *            paint settings
	 */
	public void setTextPaint(final Paint paint) {
		if (m_textPaint != paint) {
			m_textPaint = paint;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets paint that will be used to draw text of the point.
	 * 
	 * @return paint object
	 */
	public Paint getTextPaint() {
		return m_textPaint == null ? m_baseAttributes != null ? m_baseAttributes.getTextPaint() : c_defPaint
				: m_textPaint;
	}

	/** Gets the marker drawable */
	public Drawable getMarkerDrawable() {
		return m_markerDraweble == null ? m_baseAttributes != null ? m_baseAttributes.getMarkerDrawable() : null
				: m_markerDraweble;
	}

	/**
	 * Sets drawable object to user as marker.
	 * 
	 * @param drawable
	 *            image or canvas object
	 */
	public void setMarkerDrawable(final Drawable drawable) {
		if (m_markerDraweble != drawable) {
			setDrawableCallBack(m_markerDraweble, null);

			m_markerDraweble = drawable;

			setDrawableCallBack(m_markerDraweble, getChart());

			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets size of the marker. Defines the rectangle size of the marker.
	 * 
	 * @return marker size
	 */
	public Point getMarkerSize() {
		// The default is one shared Point. Modifying the returned instance changes the marker size
		// of every item that falls back to it.
		return m_markerSize == null ? m_baseAttributes != null ? m_baseAttributes.getMarkerSize() : c_markerSize
				: m_markerSize;
	}

	/**
	 * Sets size of the marker object. Defines rect size of the point
	 * visualization.
	 * 
	 * @param size
	 *            marker size
	 */
	public void setMarkerSize(final Point size) {
		if (m_markerSize != size) {
			m_markerSize = size;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets label horizontal alignment.
	 * 
	 * @return horizontal alignment
	 */
	public Alignment getHLabelAlignment() {
		return m_hLabelAlignment == null ? m_baseAttributes != null ? m_baseAttributes.getHLabelAlignment()
				: c_hLabelAlignment : m_hLabelAlignment;
	}

	/**
	 * Sets horizontal alignment of the point label.
	 * 
	 * @param alignment
	 *            label alignment
	 */
	public void setHLabelAlignment(final Alignment alignment) {
		if (m_hLabelAlignment != alignment) {
			m_hLabelAlignment = alignment;

			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets label vertical alignment.
	 * 
	 * @return vertical alignment
	 */
	public Alignment getVLabelAlignment() {
		return m_vLabelAlignment == null ? m_baseAttributes != null ? m_baseAttributes.getVLabelAlignment()
				: c_vLabelAlignment : m_vLabelAlignment;
	}

	/**
	 * Sets vertical alignment of the point label.
	 * 
	 * @param alignment
	 *            vertical offset
	 */
	public void setVLabelAlignment(final Alignment alignment) {
		if (m_vLabelAlignment != alignment) {
			m_vLabelAlignment = alignment;

			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Gets the border color of the point.
	 * 
	 * @return current value for border color
	 */
	public int getBorderColor() {
		return m_borderColor == null ? m_baseAttributes != null ? m_baseAttributes.getBorderColor() : c_borderColor
				: m_borderColor;
	}

	/**
	 * Sets the border color of the point.
	 * 
	 * @param color
	 *            border color for the point
	 */
	public void setBorderColor(final Integer color) {
		if (m_borderColor != color) {
			m_borderColor = color;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/** Gets the line width for the point. */
	public int getLineWidth() {
		return m_lineWidth == null ? m_baseAttributes != null ? m_baseAttributes.getLineWidth() : c_lineWidth
				: m_lineWidth;
	}

	/**
	 * Sets line width for the point.
	 * 
	 * @param lineWidth
	 *            line width for the point
	 */
	public void setLineWidth(final Integer lineWidth) {
		if (m_lineWidth != lineWidth) {
			m_lineWidth = lineWidth;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/** Gets a value indicating whether the point's label should be drawn. */
	public boolean getShowLabel() {
		return m_showLabel == null ? m_baseAttributes != null ? m_baseAttributes.getShowLabel() : c_showLabel
				: m_showLabel;
	}

	/** Sets a value indicating whether the point's label should be drawn. */
	public void setShowLabel(final Boolean _showLabel) {
		if (m_showLabel != _showLabel) {
			this.m_showLabel = _showLabel;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/**
	 * Get text that should represent label of the point.
	 * 
	 * @return text representing label
	 */
	public String getLabel() {
		return m_label == null ? m_baseAttributes != null ? m_baseAttributes.getLabel() : null : m_label;
	}

	/**
	 * Sets text that should represent label of the point.
	 * 
	 * @param _label
	 *            text representing label
	 */
	public void setLabel(final String _label) {
		if (m_label != _label) {
			this.m_label = _label;
			onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
		}
	}

	/** Gets a value indicating the label formatting string. */
	public String getLabelFormat() {
		final ChartStringFormat strFotmat = getLabelFormatInst();
		return strFotmat == null ? null : strFotmat.Pattern;
	}

	/** Sets a value indicating the label formatting string. */
	public void setLabelFormat(final String pattern) {
		// save format settings
		if (pattern == null)
			m_labelFormat = null;
		else
			m_labelFormat = new ChartStringFormat(pattern);

		onChanged(new ChangeMessage(ChangeMessage.ActionType.PropertyChanged, null, null));
	}

	/**
	 * (Protected method) Gets formatting object to format label.
	 * 
	 * @return instance of the formatter
	 */
	protected ChartStringFormat getLabelFormatInst() {
		return m_labelFormat == null ? m_baseAttributes != null ? m_baseAttributes.getLabelFormatInst() : null
				: m_labelFormat;
	}

	/** Gets the apply filter flag for the point. */
	public boolean isBackFilterEnabled() {
		return m_filterEnabled == null ? m_baseAttributes != null ? m_baseAttributes.isBackFilterEnabled() : false
				: m_filterEnabled;
	}

	/** Sets the apply filter flag for the point. */
	public void setBackFilterEnabled(final Boolean value) {
		this.m_filterEnabled = value;
	}

	/**
	 * Reset point to inherit the attributes of the parent series.
	 */
	public void reset() {
		// Clears every local value, including custom attributes and the tag, so all getters fall
		// back to the base chain. m_baseAttributes is kept, and no change message is sent.
		m_customAttributes = null;

		m_backColor = null;
		m_backDraweble = null;
		m_filterEnabled = null;

		m_markerDraweble = null;
		m_labelBackground = null;
		m_borderColor = null;
		m_lineWidth = null;

		m_label = null;
		m_showLabel = null;
		m_hLabelAlignment = null;
		m_vLabelAlignment = null;
		m_markerSize = null;
		m_labelPadding = null;
		m_textPaint = null;
		m_labelFormat = null;
		m_tag = null;
	}

	/**
	 * (Protected method) Sets base object for this instance of attributes.
	 * 
	 * @param atttributes
	 *            base attributes
	 */
	protected void setBaseAttributes(final ChartPointAttributes atttributes) {
		m_baseAttributes = atttributes;
	}

	/**
	 * <b>Returns</b> the locally defined back color.
	 */
	protected Integer getLocalBackColor() {
		return m_backColor;
	}

	/**
	 * (Protected method) Gets formated version of the label.
	 * 
	 * @return formated label
	 */
	protected String getFormatedLabel() {
		// This base version uses only the local m_label, not the inherited one. ChartPoint
		// overrides it with its own fallbacks.
		String strLabel = null;

		final ChartStringFormat fmt = getLabelFormatInst();
		if (fmt != null)
			strLabel = fmt.toString(this);
		else
			strLabel = m_label;

		return strLabel;
	}

	/**
	 * Set values from XML objects to current draw element
	 * 
	 * @param res
	 *            resources
	 * @param name
	 *            name of the attribute
	 * @param i
	 *            number of the attribute
	 * @param attrs
	 *            set of the attributes
	 */
	@Override
	protected void inflateAttributes(final Resources res, final String name, final int i, final AttributeSet attrs) {
		// Only resource references are accepted; -1 marks a value that is not one.
		if ("background".equalsIgnoreCase(name)) {
			int resId = attrs.getAttributeResourceValue(i, -1);
			if (resId != -1 && res != null) setBackDrawable(res.getDrawable(resId));
		} else if ("filter".equalsIgnoreCase(name))
			m_filterEnabled = attrs.getAttributeBooleanValue(i, false);
		else if ("marker".equalsIgnoreCase(name)) {
			int resId = attrs.getAttributeResourceValue(i, -1);
			if (resId != -1 && res != null) setMarkerDrawable(res.getDrawable(resId));
		} else if ("markersize".equalsIgnoreCase(name)) {
			// Accepts "w,h" or a single number for a square. For example, "8, 12" gives 8x12 and
			// "6" gives 6x6. Parts beyond the second are ignored, and non-numeric text throws
			// NumberFormatException.
			String[] strMParts = attrs.getAttributeValue(i).split(",");
			Point size = new Point();
			if (strMParts.length > 1) {
				size.x = Integer.parseInt(strMParts[0].trim());
				size.y = Integer.parseInt(strMParts[1].trim());
			} else {
				size.y = size.x = Integer.parseInt(strMParts[0].trim());
			}
			setMarkerSize(size);
		} else if ("showlabel".equalsIgnoreCase(name))
			setShowLabel(attrs.getAttributeBooleanValue(i, false));
		else if ("color".equalsIgnoreCase(name))
			setBackColor(attrs.getAttributeIntValue(i, 0));
		else if ("border".equalsIgnoreCase(name))
			setBorderColor(attrs.getAttributeIntValue(i, 0));
		else if ("linewidth".equalsIgnoreCase(name))
			setLineWidth(attrs.getAttributeIntValue(i, 0));
		else if ("halign".equalsIgnoreCase(name))
			setHLabelAlignment(Alignment.valueOf(attrs.getAttributeValue(i)));
		else if ("valign".equalsIgnoreCase(name))
			setVLabelAlignment(Alignment.valueOf(attrs.getAttributeValue(i)));
		else {
			// Any other name is looked up as a registered custom attribute. Names that match
			// nothing are ignored.
			ChartCustomAttribute customAttr = ChartCustomAttribute.findAttribute(name);
			if (customAttr != null) {
				setAttribute(customAttr, customAttr.parse(attrs.getAttributeValue(i)));
			}
		}
	}

	/** Handles point attribute changes. */
	protected void onChanged(final ChangeMessage message) {

	}

	/**
	 * (Internal method) Assigns chart to use inside of the item.
	 * 
	 * @param chart
	 *            chart reference
	 */
	protected void setChart(final ChartEngine chart) {
		// Points the callbacks of all three local drawables at the new chart, or clears them when
		// chart is null.
		setDrawableCallBack(m_backDraweble, chart);
		setDrawableCallBack(m_labelBackground, chart);
		setDrawableCallBack(m_markerDraweble, chart);
	}

	/**
	 * Sets the call back to drawable instance.
	 * 
	 * @param drawable
	 *            the drawable instance
	 * @param chart
	 *            the chart instance
	 */
	private static void setDrawableCallBack(final Drawable drawable, final ChartEngine chart) {
		// A null drawable is skipped.
		if (drawable != null) {
			if (chart != null)
				drawable.setCallback(chart.DrawableCallback);
			else
				drawable.setCallback(null);
		}
	}

}
