/*
 * Unchecked exception whose getMessage returns the given message rather than the wrapped
 * exception's text.
 */
package com.soldario.aiSystemWidget.Exceptions;

public final class WidgetException extends RuntimeException {
	private final String m_message;

	public WidgetException(final String message) {
		super();
		m_message = message;
	}

	/**
	 * The wrapped exception becomes the standard cause.
	 */
	public WidgetException(final String message, final Exception e) {
		super(e);
		m_message = message;
	}

	@Override
	public String getMessage() {
		return m_message;
	}
}
