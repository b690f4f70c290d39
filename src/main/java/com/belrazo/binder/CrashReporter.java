/*
 * Process-wide singleton, created with double-checked locking, that configures ACRA once from
 * init. The report keeps the app version code and name, Android version, phone model, custom data
 * and stack trace. Reports are sent silently through LogSenderFactory, which builds a
 * CrashLogSender to write them to disk.
 */
package com.belrazo.binder;

import android.app.Application;
import android.os.Build;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

public class CrashReporter {

    static private CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    public void init(Application app, String productRoot) {
        try {
	    /*
	     * set the fields collected into the crash report
	     */
            ConfigurationBuilder config = new ConfigurationBuilder(app)
                    .setCustomReportContent(ReportField.APP_VERSION_CODE,
                            ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                            ReportField.CUSTOM_DATA, ReportField.STACK_TRACE);

            /*
             * set interaction mode : silent
             * reports are handed to LogSenderFactory
             */
            config.setReportingInteractionMode(ReportingInteractionMode.SILENT);
            config.setReportSenderFactoryClasses(LogSenderFactory.class);
            // If build throws ACRAConfigurationException, ACRA.init is never reached and the
            // custom data lines are skipped; the catch only prints the trace.
            ACRAConfiguration configuration = config.build();
            ACRA.init(app, configuration);

            // secondary CPU ABI
            putCustomData("CPU", Build.CPU_ABI2);
            // Both entries reach the report through the CUSTOM_DATA field listed above.
            putCustomData("PRODUCT_FLAVOR", "whitelabel");
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }

    private void putCustomData(String key, String value) {
        ACRA.getErrorReporter().putCustomData(key, value);
    }

}
