// Stand-in for the common utility library's debug switches: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.util;

import co.paralleluniverse.common.monitoring.FlightRecorder;

public final class Debug {
    // "true" turns debug mode on
    private static final String DEBUG_PROPERTY = "co.paralleluniverse.debugMode";
    private static final String DUMP_FILE_PROPERTY = "co.paralleluniverse.debugDumpFile";
    private static final int RECORDER_SIZE = 10000;
    private static final boolean ASSERTIONS_ENABLED;
    private static volatile FlightRecorder globalFlightRecorder;

    static {
        boolean ea = false;
        assert ea = true;
        ASSERTIONS_ENABLED = ea;
    }

    private Debug() {
    }

    public static boolean isDebug() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public static boolean isAssertionsEnabled() {
        return ASSERTIONS_ENABLED;
    }

    /**
     * Null when the property is not set.
     */
    public static String getDumpFile() {
        return System.getProperty(DUMP_FILE_PROPERTY);
    }

    public static FlightRecorder getGlobalFlightRecorder() {
        if (globalFlightRecorder == null) {
            synchronized (Debug.class) {
                if (globalFlightRecorder == null)
                    globalFlightRecorder = new FlightRecorder(RECORDER_SIZE);
            }
        }
        return globalFlightRecorder;
    }
}
