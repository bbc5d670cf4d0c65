package com.milatro;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the Apache HTTP client taken from its served jars: android-all holds a few
 * framework copies of org.apache.http classes that don't fit httpclient 4.5. Every test runs with
 * it: Robolectric reuses one sandbox for runners whose settings differ only in this.
 */
public class MilatroTestRunner extends RobolectricTestRunner {
    public MilatroTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
