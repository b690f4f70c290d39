// Stand-in for the maker's client SDK and its server (which cannot be had): receiver of the client's log lines.
package com.belrazo.isdk.log;

public interface LogSink {
    void d(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
