/*
 * ACRA report sender that keeps the last crash on disk. send overwrites lastcrash.exception under
 * the product root with the report text, then dumps logcat into log.txt in the app files folder.
 * It then appends that log's bytes to the crash file, so the file holds the report followed by the
 * runtime log.
 */
package com.belrazo.binder;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.util.LogcatDumper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * crash log sender ,collect crash log and runtime log
 */
public class CrashLogSender implements ReportSender {

    private final Context context;
    private static final String TAG = CrashLogSender.class.getSimpleName();
    private String productRoot;

    public CrashLogSender(Context mContext) {
        // The one-argument constructor takes the product root from BinderAppDelegate, so the
        // delegate's app folder must be set by the time ACRA builds a sender.
        this(mContext, BinderAppDelegate.getInstance().getAppFolder());
    }

    public CrashLogSender(Context context, String productRoot) {
        this.context = context;
        this.productRoot = productRoot;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // A missing report or an empty product root ends the call with nothing written.
        if (errorContent == null || TextUtils.isEmpty(productRoot)) {
            return;
        }

        File productFolder = new File(productRoot);
        File crashFile = new File(productFolder, "lastcrash.exception");
        String strContent = errorContent.toString();

        File runtimeLog = new File(context.getFilesDir(), "log.txt");
        try {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(strContent)) {
                org.apache.commons.io.FileUtils.writeStringToFile(crashFile, strContent + "\r\n", "utf-8");
            }

            LogcatDumper.writeLogcatToFile(runtimeLog);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // append runtim log
        if (runtimeLog.exists()) {
            appendFileContent(runtimeLog, crashFile);
        }
    }

    private void appendFileContent(File oFile, File destFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(oFile);
            // The buffer is sized from available() and filled by a single read, then written with
            // append set to true so the crash text already in the file stays in front.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            org.apache.commons.io.FileUtils.writeByteArrayToFile(destFile, bytes, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
    }
}
