package com.teltevo.VoiceUtils.signal;

public class RecorderSetting implements Action {
    public double first;
    public double second;

    private RecorderSetting(double caTime, double clTime){
        first = caTime;
        second = clTime;
    }

    private static RecorderSetting instance;
    private static Object lock = new Object();
    public static RecorderSetting of(double caTime, double clTime){
        // One cached instance is kept. It is replaced when either time differs. NaN never compares
        // equal, so NaN times always produce a new instance.
        if(instance == null || instance.first != caTime || instance.second != clTime) {
            synchronized (lock){
                if(instance == null || instance.first != caTime || instance.second != clTime) {
                    instance = new RecorderSetting(caTime, clTime);
                }
            }
        }
        return instance;
    }
}
