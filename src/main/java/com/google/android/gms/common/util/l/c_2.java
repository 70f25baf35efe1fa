/*
 * Wraps a task so that the thread running it first sets its own Android thread priority to c, then
 * runs the task.
 */
package com.google.android.gms.common.util.l;

final class c_2 implements Runnable
{
    private final Runnable b;
    private final int c;
    public c_2(Runnable b, int c) {
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        // This is set inside run so that it applies to the executing thread, not to the thread
        // that created the wrapper.
        android.os.Process.setThreadPriority(this.c);
        this.b.run();
    }
}
