package com.soldario.aiCharts.Base;

import java.util.HashMap;
import java.util.Locale;

/**
 * A named attribute of points and series beyond the built-in ones. Each instance registers itself
 * under its name, so chart XML can set it.
 * @param <TValue> - Integer, Float, Boolean or String
 */
public final class ChartCustomAttribute<TValue> {
	private static final HashMap<String, ChartCustomAttribute<?>> s_attributes = new HashMap<String, ChartCustomAttribute<?>>();

	/** Value used where the attribute is not set. */
	public final TValue DefaultValue;

	/**
	 * Initializes and registers a new custom attribute.
	 * @param name - attribute name in chart XML (case-insensitive)
	 * @param defaultValue - value used where the attribute is not set; its type decides parsing
	 */
	public ChartCustomAttribute(final String name, final TValue defaultValue) {
		DefaultValue = defaultValue;
		synchronized (s_attributes) { s_attributes.put(name.toLowerCase(Locale.US), this); }
	}

	/** Finds a registered attribute by name, or returns null. */
	static ChartCustomAttribute<?> findAttribute(final String name) {
		synchronized (s_attributes) { return s_attributes.get(name.toLowerCase(Locale.US)); }
	}

	/** Parses an XML value to the type of the default value. */
	@SuppressWarnings("unchecked")
	TValue parse(final String value) {
		final Object result;
		if (DefaultValue instanceof Integer) result = Integer.valueOf(value.trim());
		else if (DefaultValue instanceof Float) result = Float.valueOf(value.trim());
		else if (DefaultValue instanceof Boolean) result = Boolean.valueOf(value.trim());
		else result = value;
		return (TValue) result;
	}
}
