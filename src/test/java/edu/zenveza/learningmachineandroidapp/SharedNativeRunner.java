package edu.zenveza.learningmachineandroidapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads OpenCV/JavaCPP classes from the normal class loader (not Robolectric's sandbox), so their
 *  JNI library is bound once per JVM, whichever test classes use it. */
public class SharedNativeRunner extends RobolectricTestRunner {
    public SharedNativeRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.opencv.core")
                .doNotAcquirePackage("org.opencv.imgproc")
                .doNotAcquirePackage("org.bytedeco")
                .build();
    }
}
