/*
 * A MethodInvocationException subtype, always built with both a message and a reason.
 */
package com.soldario.aiSystemWidget.Exceptions;

public class NotSupportedOSException extends MethodInvocationException {
	public NotSupportedOSException(final String message, final Throwable reason) {
		super(message, reason);
	}
}
