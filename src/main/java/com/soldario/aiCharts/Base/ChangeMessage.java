package com.soldario.aiCharts.Base;

/**
 * Describes a change of a chart element.
 */
public final class ChangeMessage {
	/** Kind of the change. */
	public static enum ActionType {
		/** A property has a new value. */
		PropertyChanged,
		/** The change is not specified. */
		Unknown;
	}

	/** Message with no details. */
	static final ChangeMessage EMPTY = new ChangeMessage(ActionType.Unknown, null, null);

	/** Kind of the change. */
	public final ActionType Type;
	/** The object that reports the change. */
	public final Object Sender;
	/** The object that changed. */
	public final Object Target;

	/**
	 * Initializes a new instance of the ChangeMessage class.
	 * @param type - kind of the change
	 * @param sender - the object that reports the change
	 * @param target - the object that changed
	 */
	public ChangeMessage(final ActionType type, final Object sender, final Object target) {
		Type = type;
		Sender = sender;
		Target = target;
	}
}
