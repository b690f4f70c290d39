package com.belrazo.util;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.log.LogSink;
import com.belrazo.sdk.Logger;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * The Android log tool.
 */
public class Log {

  /**
   * When set, all output goes here instead of android.util.Log.
   */
  private static Logger mLogger;
  /**
   * Higher numbers are more verbose, from 600 verbose down to 200 error. The default of 400 prints
   * info, warning and error.
   */
  private static int mLevel = 400;

  public static void v(String tag, String msg) {
    log(600, tag, msg, null);
  }

  public static void v(String tag, String msg, Throwable throwable) {
    log(600, tag, msg, throwable);
  }

  public static void v(String tag, String format, Object... args) {
    formatAndLog(600, tag, format, args);
  }

  public static void d(String tag, String msg) {
    log(500, tag, msg, null);
  }

  public static void d(String tag, String msg, Throwable throwable) {
    log(500, tag, msg, throwable);
  }

  public static void d(String tag, String format, Object... args) {
    formatAndLog(500, tag, format, args);
  }

  public static void i(String tag, String msg) {
    log(400, tag, msg, null);
  }

  public static void i(String tag, String msg, Throwable throwable) {
    log(400, tag, msg, throwable);
  }

  public static void i(String tag, String format, Object... args) {
    formatAndLog(400, tag, format, args);
  }

  public static void w(String tag, String msg) {
    log(300, tag, msg, null);
  }

  public static void w(String tag, String msg, Throwable throwable) {
    log(300, tag, msg, throwable);
  }

  public static void w(String tag, String format, Object... args) {
    formatAndLog(300, tag, format, args);
  }

  public static void e(String tag, String msg) {
    log(200, tag, msg, null);
  }

  public static void e(String tag, String msg, Throwable throwable) {
    log(200, tag, msg, throwable);
  }

  public static void e(String tag, String format, Object... args) {
    formatAndLog(200, tag, format, args);
  }

  /**
   * Set the customized logger to print the log
   *
   * @param logger A customized logger
   */
  public static void setLogger(Logger logger) {
    mLogger = logger;
    if (mLogger != null) {
      // This also routes the client's own log output to this logger. The sink reads mLogger on
      // each call, so it follows later changes to the logger.
      ClientProvider.getInstance().setLogSink(new LogSink() {
        @Override
        public void d(String tag, String msg) {
          mLogger.d(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            mLogger.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
          mLogger.e(tag, msg);
        }
      });
    } else {
      // Clears the client sink, and this class falls back to android.util.Log.
      ClientProvider.getInstance().setLogSink(null);
    }
  }

  /**
   * Sets only this class's logger and leaves ClientProvider untouched.
   */
  public static void setLoggerForUnitTest(Logger logger) {
    mLogger = logger;
  }

  /**
   * Set the log level. Logs whose level is not greater than the set level are printed out.
   * <ul>
   * <li>600: verbose, debug, info, warning and error logs will be printed out.
   * <li>500: debug, info, warning and error logs will be printed out.
   * <li>400: info, warning and error logs will be printed out.
   * <li>300: warning and error logs will be printed out.
   * <li>200: the error logs will be printed out.
   * <li>100: no logs will be printed out.
   * </ul>
   *
   * @param level to set. See above.
   */
  public static void setLogLevel(int level) {
    // mLevel takes any value, but the client level changes only for the listed ones. 600 leaves it
    // as it was, and 400 gives the client WARN, the same as 300.
    mLevel = level;
    switch (level) {
      case 200:
        ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.ERROR);
        break;
      case 300:
        ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.WARN);
        break;
      case 400:
        ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.WARN);
        break;
      case 500:
        ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.DEBUG);
        break;
      case 600:
        break;
      case 100:
        ClientProvider.getInstance().setLogLevel(IsdkClient.LogLevel.NONE);
        break;
    }
  }

  /**
   * Check if the log is able to be shown for the specified level.
   *
   * @param level The specified level.
   * @return <code>true</code> if the specified level allows the log shown; otherwise, <code>false</code>
   */
  public static boolean isLoggable(int level) {
    // Levels other than 200, 300, 400, 500 and 600 can pass this check but print nothing, because
    // log has no case for them.
    return level <= mLevel;
  }

  private static void formatAndLog(int level, String tag, String format, Object... args) {
    // Checked first so the message is never formatted when it would be dropped.
    if (isLoggable(level)) {
      FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
      log(level, tag, ft.getMessage(), ft.getThrowable());
    }
  }

  private static void log(int level, String tag, String msg, Throwable throwable) {
    if (isLoggable(level)) {
      // mLogger is read on every call, so swapping the logger takes effect at once.
      if (mLogger == null) {
        switch (level) {
          case 200:
            if (throwable == null) {
              android.util.Log.e(tag, msg);
            } else {
              android.util.Log.e(tag, msg, throwable);
            }
            break;
          case 300:
            if (throwable == null) {
              android.util.Log.w(tag, msg);
            } else {
              android.util.Log.w(tag, msg, throwable);
            }
            break;
          case 400:
            if (throwable == null) {
              android.util.Log.i(tag, msg);
            } else {
              android.util.Log.i(tag, msg, throwable);
            }
            break;
          case 500:
            if (throwable == null) {
              android.util.Log.d(tag, msg);
            } else {
              android.util.Log.d(tag, msg, throwable);
            }
            break;
          case 600:
            if (throwable == null) {
              android.util.Log.v(tag, msg);
            } else {
              android.util.Log.v(tag, msg, throwable);
            }
            break;
          default:
            break;
        }
      } else {
        switch (level) {
          case 200:
            if (throwable == null) {
              mLogger.e(tag, msg);
            } else {
              mLogger.e(tag, msg, throwable);
            }
            break;
          case 300:
            if (throwable == null) {
              mLogger.w(tag, msg);
            } else {
              mLogger.w(tag, msg, throwable);
            }
            break;
          case 400:
            if (throwable == null) {
              mLogger.i(tag, msg);
            } else {
              mLogger.i(tag, msg, throwable);
            }
            break;
          case 500:
            if (throwable == null) {
              mLogger.d(tag, msg);
            } else {
              mLogger.d(tag, msg, throwable);
            }
            break;
          case 600:
            if (throwable == null) {
              mLogger.v(tag, msg);
            } else {
              mLogger.v(tag, msg, throwable);
            }
            break;
          default:
            break;
        }
      }
    }
  }
}
