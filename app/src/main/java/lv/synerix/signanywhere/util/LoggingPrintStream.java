/*
 * Mirrors console output into Log4j. install swaps System.err and System.out for wrappers that log
 * each print call, at error level for err and info level for out, and then pass it on to the
 * original stream.
 */
package lv.synerix.signanywhere.util;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingPrintStream extends PrintStream {
    private static final Logger LOG = LogManager.getLogger(LoggingPrintStream.class);

    private final boolean toErr;

    private LoggingPrintStream(PrintStream printStream, boolean toErr) {
        super(printStream);
        this.toErr = toErr;
    }

    /**
     * Set after the first attempt even when replacing the streams failed, so install runs at most
     * once per loaded class; the class lock serializes concurrent calls.
     */
    private static boolean installed = false;
    public static void install() {
        synchronized (LoggingPrintStream.class) {
            if (installed) {
                return;
            }

            try {
                // Each wrapper keeps the original stream as its target, so output still reaches
                // the console.
                System.setErr(new LoggingPrintStream(System.err, true));
                System.setOut(new LoggingPrintStream(System.out, false));
            } catch (Throwable th) {
                LOG.error(th.getMessage(), th);
            }
            installed = true;
        }
    }

    @Override
    public void print(String s) {
        log(s);
        super.print(s);
    }

    @Override
    public void print(Object obj) {
        log(obj);
        super.print(obj);
    }

    @Override
    public void print(boolean b) {
        log(b);
        super.print(b);
    }

    @Override
    public void print(char c) {
        log(c);
        super.print(c);
    }

    @Override
    public void print(int i) {
        log(i);
        super.print(i);
    }

    @Override
    public void print(long l) {
        log(l);
        super.print(l);
    }

    @Override
    public void print(float f) {
        log(f);
        super.print(f);
    }

    @Override
    public void print(double d) {
        log(d);
        super.print(d);
    }

    @Override
    public void print(char[] s) {
        log(String.valueOf(s));
        super.print(s);
    }

    /**
     * Only the print overloads are intercepted, and each call becomes its own log event, so a line
     * printed in several pieces produces several events.
     */
    private void log(Object obj) {
        if (toErr) {
            LOG.error(obj);
        } else {
            LOG.info(obj);
        }
    }
}
