package com.pririvex.wemeet;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Robolectric's runner that starts the stub server, kept out of the sandboxes: every test class
 * then talks to the one server and store of the JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Runs in the runner's class loader, before any sandbox exists.
		StubServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Loading stubserver outside the instrumented loader gives every sandbox the same
		// StubServer and store classes. Without this, each sandbox would see its own copy of the
		// static state.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver").build();
	}
}
