/*
 * For each test, a small HTTP server runs on the loopback address at a free port and serves a
 * fixed page at /news.html. clip drives WebClipActivity, opened from a conversation's add panel:
 * it types the URL, taps the right header button and waits for the work to settle. The tests then
 * check whether the activity finished and which file names the conversation holds. Any other path
 * gets the server's 404, which must leave the clipper open with an error toast.
 */
package com.belrazo.binder.ui.webclip;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.conversation.AddToConversation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

/**
 * A web page clipped into the conversation from its add-file panel (action 10), in
 * WebClipActivity; the page is served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClipTest {
    private HttpServer site;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port, read back later through getAddress; a backlog of
        // 0 takes the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/news.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Launch moved to May</body></html>".getBytes("UTF-8");
                // The length must be the exact byte count, and it has to be sent before the body
                // is written.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        // The handler runs on the server's own thread, so the app's fetch can be answered while
        // the test waits.
        site.start();
    }

    @After
    public void tearDown() {
        // Stops with no grace delay, which frees the port before the next test.
        site.stop(0);
    }

    static Activity clip(AddToConversation conversation, String url) throws Exception {
        // Action 10 of the add panel opens the clipper; the intent that add returns is passed to
        // launch.
        Activity clipper = launch(conversation.add(10, WebClipActivity.class));
        ((EditText) clipper.findViewById(R.id.et_url)).setText(url);
        click(clipper.getWindow().getDecorView(), R.id.btn_right_text);
        settle();
        return clipper;
    }

    @Test
    public void aClippedPageIsAddedToTheConversation() throws Exception {
        AddToConversation conversation = AddToConversation.open("News");
        Activity clipper = clip(conversation, "http://127.0.0.1:" + site.getAddress().getPort() + "/news.html");
        assertTrue(clipper.isFinishing());
        // The clip is expected to be named after the URL's host, not after the page text.
        assertEquals(Arrays.asList("127.0.0.1"), conversation.fileNames());
    }

    @Test
    public void aPageThatCannotBeFetchedAddsNothing() throws Exception {
        AddToConversation conversation = AddToConversation.open("News");
        Activity clipper = clip(conversation, "http://127.0.0.1:" + site.getAddress().getPort() + "/gone.html");
        // A failed fetch keeps the clipper open so the user can try again.
        assertFalse(clipper.isFinishing());
        assertEquals(getString(R.string.Something_went_wrong_Please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), conversation.fileNames());
    }
}
