/*
 * A stateless Action made once, lazily, under a lock. Callers compare actions by identity, so a
 * single instance lets repeated silence requests be skipped.
 */
package com.teltevo.VoiceUtils.signal;

public class SilentAction implements Action {
    private static SilentAction instance;
    private SilentAction(){
    }

    private static Object lock = new Object();
    public static SilentAction getInstance(){
        if(instance == null){
            synchronized (lock){
                if(instance == null){
                    instance = new SilentAction();
                }
            }
        }
        return instance;
    }
}
