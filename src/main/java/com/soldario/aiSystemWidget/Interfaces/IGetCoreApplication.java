/*
 * Gives callers access to a CoreApplication through whichever object implements it.
 */
package com.soldario.aiSystemWidget.Interfaces;

import com.soldario.aiSystemWidget.CoreApplication;

public interface IGetCoreApplication {
	public CoreApplication getCoreApplication();
}
