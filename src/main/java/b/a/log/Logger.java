package b.a.log;

/**
 * Interface to log messages
 */
public interface Logger {
    /**
     * Callers pass either a plain message or a throwable under a tag.
     */
    public void DebugPrint(String tTAG, String tMessage);
    public void DebugPrint(String tTAG, Throwable xThrowable);
}
