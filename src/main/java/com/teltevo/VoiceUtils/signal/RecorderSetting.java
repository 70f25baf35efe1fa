package com.teltevo.VoiceUtils.signal;

public class RecorderSetting implements Action {
    public double first;
    public double second;

    private RecorderSetting(double caTime, double clTime){
        first = caTime;
        second = clTime;
    }

    private static volatile RecorderSetting instance;
    private static Object lock = new Object();
    public static RecorderSetting of(double caTime, double clTime){
        // One cached instance is kept. It is replaced when either time differs. NaN never compares
        // equal, so NaN times always produce a new instance. The caller gets the instance it
        // checked or made, even when another thread replaces the cached one meanwhile.
        RecorderSetting setting = instance;
        if(setting == null || setting.first != caTime || setting.second != clTime) {
            synchronized (lock){
                setting = instance;
                if(setting == null || setting.first != caTime || setting.second != clTime) {
                    instance = setting = new RecorderSetting(caTime, clTime);
                }
            }
        }
        return setting;
    }
}
