package com.dalderio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;

/**
 * The SC's log: passes messages to the slf4j Logger it wraps or, without one, writes them to the file
 * given to {@link #open} (to the console until a file is open). Debug messages only when {@link #setDebug} is on.
 */
public class RssLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Logger logger;
    private PrintStream out = null;
    private PrintStream savedErr = null;
    private boolean debug = false;

    public RssLogger() {
        this(null);
    }

    public RssLogger(Logger logger) {
        this.logger = logger;
    }

    public void open(String file) {
        open(file, true);
    }

    /** Opens the log file (appending or starting it anew); does nothing when an slf4j Logger is wrapped. */
    public synchronized void open(String file, boolean append) {
        if (logger != null || file == null) {
            return;
        }
        close();
        try {
            out = new PrintStream(new FileOutputStream(file, append), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Cannot open log file " + file + ": " + e);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Sends System.err into the open log file (true) or back (false). */
    public synchronized void routeErr(boolean route) {
        if (route && out != null && savedErr == null) {
            savedErr = System.err;
            System.setErr(out);
        } else if (!route && savedErr != null) {
            System.setErr(savedErr);
            savedErr = null;
        }
    }

    public void info(String message) {
        if (logger != null) {
            logger.info(message);
        } else {
            write("INFO ", message, System.out);
        }
    }

    public void error(String message) {
        if (logger != null) {
            logger.error(message);
        } else {
            write("ERROR", message, System.err);
        }
    }

    public void debug(String message) {
        if (!debug) {
            return;
        }
        if (logger != null) {
            logger.debug(message);
        } else {
            write("DEBUG", message, System.out);
        }
    }

    private synchronized void write(String level, String message, PrintStream console) {
        ((out != null) ? out : console).println(TIME.format(LocalDateTime.now()) + " " + level + " " + message);
    }

    public synchronized void close() {
        routeErr(false);
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
