package app.api;

import b.a.log.FileLogger;

/**
 * Keeps entries in the client's log file.
 */
public class Storage {

    public interface Entry {
    }

    private final FileLogger logger;

    public Storage(FileLogger logger) {
        this.logger = logger;
    }

    public void save(Entry entry) {
        logger.DebugPrint("STORAGE", String.valueOf(entry));
    }
}
