package com.alvetra.android;

import java.util.Properties;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own httpclient (android-all's old org.apache.http classes stay out),
 * and, when the system property resource.apk names one, that apk's assets instead of the tests'.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties p = super.getBuildSystemApiProperties();
		if (System.getProperty("resource.apk") != null) {
			p = new Properties(p);
			p.setProperty("android_resource_apk", System.getProperty("resource.apk"));
		}
		return p;
	}
}
