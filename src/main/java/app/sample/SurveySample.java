/*
 * Concrete Sample of type SURVEY whose cloneSample builds a field-by-field copy through the copy
 * constructor.
 */
package app.sample;

import b.a.model.SampleType;
import b.a.model.SensorType;

public class SurveySample extends Sample {  //普通单点对象任务

    public SurveySample() {
        super(SampleType.SURVEY);
    }

    public SurveySample(int taskId,
                        String userName,
                        GeoPoint location,
                        SensorType sensorType,
                        int duration,
                        long time,
                        boolean hasWAW) {


        super(SampleType.SURVEY, taskId, userName, location, sensorType, duration, time, hasWAW);
    }

    /**
     * Copies the scalar and status fields but not m_nId or m_acBlobs, so the copy has id -1 and no
     * blobs while m_bHasWave keeps the source value. m_cLocation ends up as the same GeoPoint
     * object, so changing its coordinates changes both samples.
     */
    public SurveySample(SurveySample sample) {
        this(sample.m_nTaskID, sample.m_tUserName, sample.m_cLocation, sample.m_eSensorType, sample.m_nDuration,
                sample.m_nSampleTime, sample.m_bHasWave);
        m_nIntensity = sample.m_nIntensity;
        m_nIntensity2 = sample.m_nIntensity2;
        m_nQuality = sample.m_nQuality;
        m_nQuality2 = sample.m_nQuality2;
        m_nProbability = sample.m_nProbability;
        m_eStatus = sample.m_eStatus;
        m_tComments = sample.m_tComments;
        m_bChopper = sample.m_bChopper;
        m_bIsConfirm = sample.m_bIsConfirm;
        m_nNumOfPic = sample.m_nNumOfPic;
        m_bIsManualPostion = sample.m_bIsManualPostion;
        m_tAddress = sample.m_tAddress;
        m_nLastUpdateTime = sample.m_nLastUpdateTime;
        m_nCounter = sample.m_nCounter;
        m_nFs = sample.m_nFs;
        m_nFittingCategoryCode = sample.m_nFittingCategoryCode;
        m_nAccessPointTypeCode = sample.m_nAccessPointTypeCode;
        m_nSensorId = sample.m_nSensorId;
    }

    /**
     * Later changes to primitive fields of either object do not reach the other.
     */
    public Sample cloneSample()
    {
        return new SurveySample(this);
    }
}
