/*
 * A reusable signal: signal sets a flag and wakes one waiter, and await blocks until the flag is
 * set or the timeout passes, then clears the flag either way.
 */
package com.prilavan.bluetooth;

public class ManualEvent {
    private final Object lock = new Object();
    private volatile boolean signaled = false;
    public ManualEvent( boolean initiallySignaled ) {
        signaled = initiallySignaled;
    }
    public void reset() {
        signaled = false;
    }
    /**
     * Gives no sign of whether it was signaled or timed out.
     */
    public void await(long milis) throws InterruptedException {
        synchronized( lock ) {
            long start = System.currentTimeMillis();
            while( !signaled ) {
                lock.wait(milis);
                if(System.currentTimeMillis() - start >= milis)
                    break;
            }
            signaled = false;
        }
    }
    public void signal() {
        synchronized( lock ) {
            signaled = true;
            lock.notify();
        }
    }
}
