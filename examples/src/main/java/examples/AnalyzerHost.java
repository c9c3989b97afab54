package examples;

import com.adventnet.persistence.DBHealthPreCheck;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jdbc.dbanalyze.DBAnalyzer;

/**
 * Does the part of the host programs that start the DB analyzer for an origin: the network-monitoring server
 * calls init("scheduler") at start-up, the update manager calls init("ppm") while it installs a patch.
 */
public class AnalyzerHost {

    // Held here so the LogManager keeps this logger (and the handler below) until DBAnalyzer asks for it.
    private static final Logger ANALYZER_LOG = Logger.getLogger("DBAnalyzer");

    public static void main(String[] args) throws InterruptedException {
        String origin = args.length > 0 ? args[0] : "scheduler";
        final CountDownLatch runEnded = new CountDownLatch(1);
        // The analyzer closes its log handlers when a run ends.
        ANALYZER_LOG.addHandler(new Handler() {
            public void publish(LogRecord rec) {
            }

            public void flush() {
            }

            public void close() {
                runEnded.countDown();
            }
        });
        DBHealthPreCheck.getInstance().startDB();
        DBAnalyzer.getInstance().init(origin);
        if ("scheduler".equals(origin)) {
            runEnded.await();
            DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
        }
        DBHealthPreCheck.getInstance().stopDB();
    }
}
