package nl.galtevan.speechcommander;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 *  HCSDebug logs the time it took between consecutive addLog() calls, and prints them using a Log.d(TAG, message).
 *  It also logs an extra report: the time elapsed between the start and end of logging.
 */
public class HCSDebug {
  
    private static final String TAG_DEFAULT = "HCSDebug";
    private HCSDebug() {
        // cannot be instantiated.
    }

    /**
     * Timestamps and labels are parallel lists indexed together; being static, only one logging
     * session can run at a time.
     */
    private static ArrayList<Long> listTime = new ArrayList<Long>();
    private static ArrayList<String> listLabel = new ArrayList<String>();
    private static String tagLogging;

    /**
     * Start logging using the default logging tag "HCSDebug".
     */
    public static void startLogging() {
        startLogging(TAG_DEFAULT);
    }

    /**
     * Start logging using the provided logging tag.
     *
     * @param tag The logging tag to be appended with the logging messages.
     */
    public static void startLogging(String tag) {
        listTime.clear();
        listLabel.clear();
        tagLogging = tag;
        // The first entry is the start mark, labelled with the tag.
        addLog(tagLogging);
    }

    /**
     * Add a logging point with a timestamp to the current logging session, labeled with the current logging tag (set when logging was started).
     */
    public static void addLog() {
        addLog(tagLogging);
    }

    /**
     * Add a logging point with a timestamp to the current logging session, labeled with the provided logging label (added with the logging
     * message during stopLogging() per logging point).
     *
     * @param label The labels to be appended with the logging messages.
     */
    public static void addLog(String label) {
        // elapsedRealtime is monotonic, so differences are not affected by changes to the wall
        // clock.
        listTime.add(SystemClock.elapsedRealtime());
        listLabel.add(label);
    }
    
    public static void stopLogging() {
        stopLogging(false);
    }

    public static long stopLogging(boolean showFromStart) {
        // Closing mark: it is not printed as a step but its time becomes the total.
        addLog();

        Log.d(tagLogging, "--==-- Logging result --==-- ");

        // The closing mark was just added, so only one entry means no start or log point existed
        // before stopLogging.
        if (listTime.size() > 1) {
            long timeStart = listTime.get(0);
            long timePrevious = timeStart;
            long timeFromStart = 0;
            int size = listTime.size();

            for (int i = 1; i < size; i++) {
                Long time = listTime.get(i);
                String label = listLabel.get(i);
                // Marks at 1000, 1200 and 1500 ms give steps of 200 and 300 ms and a total of 500
                // ms.
                timeFromStart = time - timeStart;
                long timeFromPrevious = time - timePrevious;

                if (size != i + 1) { // Do not show the last entry, which was added by stopLogging itself.
                    Log.d(tagLogging, label + ": Difference Previous " + timeFromPrevious + "ms");
                    // On the first step timePrevious still equals timeStart, so the from-start
                    // line is suppressed there.
                    if (timeStart != timePrevious && showFromStart) { // Do not show the first entry as a from start, as it equals the difference to the previous entry
                        Log.d(tagLogging, label + ": Difference start " + timeFromStart + "ms");
                    }
                }
                timePrevious = time;
            }
            
            Log.d(tagLogging, "Total elapsed time: " + timeFromStart + "ms");
            listTime.clear();
            listLabel.clear();
            return timeFromStart;
        } else {
            Log.d(tagLogging, "Cannot display time result: 0 logs were added.");
            return 0;
        }
    }

    public static void runTask(Runnable runnable) {
        runTask(runnable, null, 1, false, 2000);
    }

    public static void runTask(Runnable runnable, String tag) {
        runTask(runnable, tag, 1, false, 2000);
    }

    public static void runTask(Runnable runnable, int Amount) {
        runTask(runnable, null, Amount, false, 2000);
    }

    public static void runTask(Runnable runnable, String tag, int Amount, boolean printIntermediateLogs, int delay) {
        final String s = (tag == null) ? TAG_DEFAULT : tag;
        // Zero or negative counts run the task once.
        final int taskAmount = Amount <= 0 ? 1 : Amount;

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                HCSDebug.startLogging(s); // Using given tag.
                for (int i = 0; i < taskAmount; i++) {
                    runnable.run(); // Run the runnable, and log the iteration if needed
                    // Each iteration mark is taken right after its run, so its "Difference
                    // Previous" is that run's duration.
                    if (taskAmount > 1 && printIntermediateLogs) { // only show the intermediate logs if more than 1 task was done.
                        HCSDebug.addLog("Iteration: " + (i + 1));
                    }
                }
                long totaltime = HCSDebug.stopLogging(false); // print the results
                if (taskAmount > 1) {
                    // Integer division: 1000 ms over 3 runs prints 333.
                    Log.d(s, "Average time: " + (totaltime / taskAmount));
                }
            }
        };

        final Thread thread = new Thread(task);

        // The Handler is bound to the calling thread's Looper, so the caller must have one.
        Handler startTaskHandler = new Handler();
        startTaskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the delay the task runs on its own thread, not on the Handler's thread.
                thread.start();
            }
        }, delay);
    }
}
