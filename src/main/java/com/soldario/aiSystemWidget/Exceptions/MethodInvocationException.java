/*
 * Unchecked exception that keeps an optional reason throwable in its own field, not as the
 * standard cause, so getCause stays null and getReason returns it.
 */
package com.soldario.aiSystemWidget.Exceptions;

public class MethodInvocationException extends RuntimeException {
    private final Throwable m_reason;

    public MethodInvocationException(final String message) {
        this(message, null);
    }

    public MethodInvocationException(final String message, final Throwable reason) {
        super(message);
        m_reason = reason;
    }

    public Throwable getReason() {
        return m_reason;
    }

    /**
     * Prints only the reason's stack trace, and prints nothing when no reason was given.
     */
    @Override
    public void printStackTrace() {
        if (null != m_reason) {
            m_reason.printStackTrace();
        }
    }
}
