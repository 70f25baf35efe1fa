/*
 * Buffers timestamped log lines in a concurrent queue and appends them, from one background
 * thread, to a per-day text file whose name is built from the directory, the logger name and the
 * current yyyyMMdd date. A single instance is created lazily by the two-argument getInstance.
 * DebugPrint only enqueues, while the worker drains the queue and then sleeps two seconds between
 * passes. Every append goes through WriteToLogFile under a static lock, so the worker and
 * CleanUp's direct shutdown line never write at the same time. CleanUp stops the worker and clears
 * the singleton.
 */
package b.a.log;

import app.api.ResultHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileLogger implements Logger {

    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed logger; it is
     * null before the first two-argument call and again after CleanUp.
     */
    private static volatile FileLogger m_cInstance;
    /**
     * Static, so file writes from every FileLogger instance and from CleanUp are serialized.
     */
    private static Object m_cLockLogFile = new Object();
    private static final Object m_cLock = new Object();
    private String m_tLogFileDirectory = null;
    private Thread m_cWriteToLogThread= null;
    private ConcurrentLinkedQueue<String> m_atLogToWrite;
    private String m_tName;
    /**
     * Run flag shared by the worker thread and CleanUp; once it is false the worker exits after
     * its current entry or sleep.
     */
    private ResultHolder<Boolean> m_xbIsRun;

    private FileLogger(String tLogFileDirectory, String tName)
    {
        m_tLogFileDirectory = tLogFileDirectory;
        m_tName = tName;
        m_atLogToWrite = new ConcurrentLinkedQueue<String>();
        m_xbIsRun = new ResultHolder<Boolean>(true);
        m_cWriteToLogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(m_xbIsRun.value) {
                    // Any Throwable from a pass is caught below, so the worker thread keeps
                    // looping.
                    try {
                        // The flag is checked per entry, so entries still queued when CleanUp
                        // clears it are left unwritten.
                        while (!m_atLogToWrite.isEmpty()&&m_xbIsRun.value) {
                            String tLogEntry = m_atLogToWrite.poll();
                            WriteToLogFile(tLogEntry);
                        }
                        try {
                            // An interrupt from CleanUp cuts this sleep short; the outer loop then
                            // sees the cleared flag and exits.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }catch (Throwable e)
                    {
                        StringWriter cError = new StringWriter();
                        e.printStackTrace(new PrintWriter(cError));
                    }
                }
            }
        });
        m_cWriteToLogThread.start();
    }

    /**
     * Appends one line to today's file; for example, directory logs and name App give logs/App
     * followed by yyyyMMdd and .txt. A null directory gives a path relative to the working
     * directory. It always returns 0, and failures are only printed.
     */
    private int WriteToLogFile(String tText) {
        synchronized (m_cLockLogFile) {
            // On IOException the loop retries after 30 ms while nRetry-- is still above 0, so it
            // makes up to 51 attempts before the line is dropped.
            int nRetry=50;
            try {
                Date cDate = new Date();
                DateFormat cDateFormat = new SimpleDateFormat("yyyyMMdd");
                String tFile = (null == m_tLogFileDirectory ? "" : (m_tLogFileDirectory + File.separatorChar)) + m_tName + cDateFormat.format(cDate) + ".txt";
                File cFile = new File(tFile);
                while(true) {
                    FileWriter cFileWriter = null;
                    try {
                        cFileWriter = new FileWriter(cFile, true);
                        cFileWriter.write(tText + System.getProperty("line.separator"));
                    } catch (IOException xException) {
                        try {
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        finally {
                            if(null!=cFileWriter)
                            {
                                cFileWriter.close();
                            }
                        }
                        if(nRetry-->0) continue;
                        break;
                    } catch (Throwable e) {
                        if(null!=cFileWriter)
                        {
                            cFileWriter.close();
                        }
                        // Rethrown to the outer catch, which prints it; this line is not retried.
                        throw e;
                    }
                    // Closing flushes the written line, and success ends the retry loop.
                    cFileWriter.close();
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Returns null until the two-argument overload has run, and again after CleanUp.
     */
    public static FileLogger getInstance()
    {
        return m_cInstance;
    }
    /**
     * Double-checked locking: only the first call's directory and name take effect, and later
     * calls return the existing logger and ignore their arguments.
     */
    public static FileLogger getInstance(String tLogFileDirectory, String tAppName) {
        if (null == m_cInstance) {
            synchronized (m_cLock) {
                if (null == m_cInstance) {
                    m_cInstance = new FileLogger(tLogFileDirectory, tAppName);
                }
            }
        }
        return m_cInstance;
    }

    public int CleanUp()
    {
        try {
            // Written directly rather than queued, so it does not depend on the worker, which is
            // stopped next.
            WriteToLogFile("======> " + m_tName + " is down");
            m_xbIsRun.value = false;
            m_cWriteToLogThread.interrupt();
            m_cWriteToLogThread = null;
            // Clearing the singleton lets a later two-argument getInstance create a new logger and
            // worker thread.
            m_cInstance = null;
        }catch (Throwable t){

        }
        return 0;
    }
    @Override
    public void DebugPrint(String tTAG, String tMessage) {
        Date cDate = new Date();
        DateFormat cDateFormat = new SimpleDateFormat("HH:mm:ss.SSS ");
        // An entry looks like 12:03:07.045 Net: timeout; the date appears only in the file name.
        String tLogEntry = cDateFormat.format(cDate) + tTAG + ": " + tMessage;
        m_atLogToWrite.add(tLogEntry);
    }

    @Override
    public void DebugPrint(String tTAG, Throwable xThrowable) {
        StringWriter cError = new StringWriter();
        xThrowable.printStackTrace(new PrintWriter(cError));
        // The full stack trace becomes the message under the tag prefixed with "Exception at", so
        // it is queued as one multi-line entry.
        DebugPrint("Exception at " + tTAG, cError.toString());
    }
}
