/*
 * ACRA instantiates this factory from the configured class and calls create, which returns a new
 * CrashLogSender on each call.
 */
package com.belrazo.binder;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class LogSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashLogSender(context);
    }
}
