/*
 * Two end-to-end checks under Robolectric. The first confirms that the manifest declares ACRA's
 * sender service. It then feeds a hand-built CrashReportData straight to the sender
 * LogSenderFactory creates, and reads back the file written in the app folder, expecting each
 * field as NAME=value. The second signs a user up and opens the conversation list. It then
 * long-presses the new-conversation button and scans every activity started, keeping the last
 * chooser, whose wrapped intent must be a send carrying the log subject and product version.
 */
package com.belrazo.binder;

import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.app.BinderAppDelegate;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Crash reports (through the sender CrashReporter gives ACRA at start) and the product logs a user
 * sends from the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndLogReportTest {

    @Test
    public void aCrashReportIsWrittenToTheAppFolderForTheNextUpload() throws Exception {
        // ACRA sends its reports from its sender service, which the manifest must declare
        Intent sender = new Intent(RuntimeEnvironment.getApplication(), SenderService.class);
        assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(sender, 0).size());

        // the report as ACRA hands it to the sender factory CrashReporter registered
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: lost the binder");
        report.putString(ReportField.APP_VERSION_NAME, "5.0.28");
        // The sender is called directly with a null config, so no real crash is needed to produce
        // the file.
        new LogSenderFactory().create(RuntimeEnvironment.getApplication(), null).send(RuntimeEnvironment.getApplication(), report);

        File crash = new File(BinderAppDelegate.getInstance().getAppFolder(), "lastcrash.exception");
        // Read as UTF-8, and the whole text is passed as the assert message so a failure shows
        // what was written.
        String written = new String(Files.readAllBytes(crash.toPath()), "UTF-8");
        assertTrue(written, written.contains("STACK_TRACE=java.lang.IllegalStateException: lost the binder"));
        assertTrue(written, written.contains("APP_VERSION_NAME=5.0.28"));
    }

    @Test
    public void aLongPressOnNewConversationSendsTheProductLogs() throws Exception {
        signUp("log");
        Activity main = startApp();
        conversations(main);
        main.findViewById(R.id.create_conversation_button).performLongClick();
        Intent chooser = null;
        // Drains the started-activity queue, because the chooser need not be the last activity
        // started; each intent is checked in turn.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            chooser = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i : chooser;
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Production Logs At: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Product Version: [5.0.28]"));
    }
}
