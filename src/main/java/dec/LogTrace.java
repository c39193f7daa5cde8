/*
 * Process-wide logger kept in static fields: init opens the log file and an optional trace file
 * for appending. log stamps each message with date, time, agent and level, then writes it to the
 * log and, from the trace threshold up, also to the trace. Every public method is synchronized, so
 * all threads share one pair of writers. Before init, after close or after a failed open, log
 * writes nothing and returns the stored error text.
 */
package dec;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Scrierea mesajelor in fisierul log si, de la un nivel minim, in fisierul trace.
 * Fisierele se completeaza la sfarsit; o linie: data ora, agent, nivel, mesaj.
 */
public class LogTrace {
    // fisierul log
    private static BufferedWriter _log = null;
    // fisierul trace; null daca nu este cerut
    private static BufferedWriter _trace = null;
    // eroarea de la deschiderea fisierelor
    private static String _error = "log neinitializat";
    private static int _agentId = 0;
    private static int _minTraceLevel = 0;
    private static boolean _flush = false;

    /**
     * Deschide fisierele log si trace.
     * @param logFile fisierul log
     * @param traceFile fisierul trace; null sau "" daca nu se cere
     * @param agentId id agent
     * @param minTraceLevel nivelul minim pentru trace
     * @param flush true - fiecare linie se scrie imediat
     */
    public static synchronized void init(String logFile, String traceFile, int agentId, int minTraceLevel, boolean flush) {
        // Closing first lets init be called again without leaving the earlier writers open.
        close();
        _agentId = agentId;
        _minTraceLevel = minTraceLevel;
        _flush = flush;
        try {
            _log = new BufferedWriter(new FileWriter(logFile, true));
            if (traceFile != null && !traceFile.equals(""))
                _trace = new BufferedWriter(new FileWriter(traceFile, true));
            _error = null;
        } catch (Throwable ex) {
            // If the log opened but the trace failed, _log stays set, so log still writes to the
            // log file.
            _error = ex.toString();
        }
    }

    /**
     * Scrie un mesaj.
     * @param msg mesajul
     * @param level nivelul mesajului
     * @return null - scris; altfel textul erorii
     */
    public static synchronized String log(String msg, int level) {
        if (_log == null)
            return _error;
        try {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + " agent=" + _agentId + " nivel=" + level + ": " + msg;
            write(_log, line);
            // With minTraceLevel 3, a level 2 message reaches only the log and a level 3 message
            // reaches both files.
            if (_trace != null && level >= _minTraceLevel)
                write(_trace, line);
            return null;
        } catch (Throwable ex) {
            return ex.toString();
        }
    }

    private static void write(BufferedWriter out, String line) throws Exception {
        out.write(line);
        out.newLine();
        // Without flush, lines stay in the writer's buffer until it fills or close runs.
        if (_flush)
            out.flush();
    }

    /**
     * Inchide fisierele log si trace.
     */
    public static synchronized void close() {
        for (BufferedWriter out : new BufferedWriter[] {_log, _trace}) {
            try {
                if (out != null)
                    out.close();
            } catch (Throwable ex) {
            }
        }
        _log = null;
        _trace = null;
        _error = "log inchis";
    }
}
