/*
 * Base for activities that stores the CoreApplication during onCreate and hands it out, throwing
 * MethodInvocationException when asked before onCreate has run.
 */
package com.soldario.aiSystemWidget.Activities;

import android.app.Activity;
import android.os.Bundle;

import com.soldario.aiSystemWidget.CoreApplication;
import com.soldario.aiSystemWidget.Exceptions.MethodInvocationException;
import com.soldario.aiSystemWidget.Interfaces.IGetCoreApplication;

public abstract class BaseActivity extends Activity implements IGetCoreApplication {
	private CoreApplication m_app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_app = (CoreApplication)getApplication();
	}
	
	@Override
	public CoreApplication getCoreApplication() {
		// Null here means onCreate has not run yet, for example when a subclass calls this before
		// super.onCreate.
		if(m_app == null) {
			throw new MethodInvocationException("BaseActivity.onCreate should be called before calling getCoreApplication()");
		}
		
		return m_app;
	}
}
