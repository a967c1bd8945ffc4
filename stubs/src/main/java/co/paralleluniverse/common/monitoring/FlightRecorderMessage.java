// Stand-in for the common monitoring library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.monitoring;

/**
 * One recorded event. Each argument is replaced by its recording double when the message is made,
 * so a later change to the argument does not change the message.
 */
public class FlightRecorderMessage {
    private final String clazz;
    private final String method;
    private final String format;
    private final Object[] args;

    /**
     * args may be null.
     */
    public FlightRecorderMessage(String clazz, String method, String format, Object[] args) {
        this.clazz = clazz;
        this.method = method;
        this.format = format;
        if (args == null)
            this.args = null;
        else {
            this.args = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                this.args[i] = recordingDouble(args[i]);
        }
    }

    /**
     * Returns what is kept in place of obj. Subclasses may return copies of other mutable types.
     */
    public Object recordingDouble(Object obj) {
        if (obj instanceof RecordingDouble)
            return ((RecordingDouble) obj).getRecordingDouble();
        return obj;
    }

    @Override
    public String toString() {
        return clazz + "." + method + ": " + (args == null ? format : String.format(format, args));
    }
}
