/*
 * Routes log lines from the networking classes to one replaceable sink. The sink is held in a
 * volatile static field, so a sink installed on one thread is used by all others. Every public
 * method goes through emit.
 */
package com.quanelor.game.net;

/**
 * Tiny logging facade for the LAN-netplay code.
 *
 * <p>The host application can install its own sink; otherwise messages go to stderr.</p>
 *
 * <p>The facade is fail-safe: {@link #setSink} keeps the current sink on a null argument,
 * and {@link #emit} swallows anything a sink throws.</p>
 */
public final class NetLog {

    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /** Receives log lines; {@code cause} may be null. */
    public interface Sink {
        void log(int level, String msg, Throwable cause);
    }

    public static final String TAG = "QuaneLor";

    private static volatile Sink sink = new Sink() {
        // The default sink writes one line to stderr and appends the cause's toString, not its
        // stack trace.
        @Override public void log(int level, String msg, Throwable cause) {
            // Levels at or above ERROR print E, then W and I, and anything below INFO prints D. An
            // unknown level is therefore still logged, never dropped.
            String lvl = level >= ERROR ? "E" : level >= WARN ? "W" : level >= INFO ? "I" : "D";
            System.err.println("[" + TAG + "/" + lvl + "] " + msg
                    + (cause != null ? " :: " + cause : ""));
        }
    };

    private NetLog() {}

    /** Install the log sink. Null keeps the current one. */
    public static void setSink(Sink s) { if (s != null) sink = s; }

    /** Dispatches through the sink without ever throwing: the facade is callable from any catch. */
    private static void emit(int level, String msg, Throwable cause) {
        try {
            sink.log(level, msg, cause);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each shortcut passes a fixed level. Only w and e can carry a cause.
     */
    public static void d(String msg) { emit(DEBUG, msg, null); }
    public static void i(String msg) { emit(INFO, msg, null); }
    public static void w(String msg) { emit(WARN, msg, null); }
    public static void w(String msg, Throwable t) { emit(WARN, msg, t); }
    public static void e(String msg, Throwable t) { emit(ERROR, msg, t); }
}
