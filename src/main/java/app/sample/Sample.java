/*
 * Base type for a field sample: measurement fields such as location, intensity, quality and
 * status, plus binary blobs grouped by ReportContent type in m_acBlobs. AddBlob is the one method
 * here that writes to that map, and it also sets m_bHasWave when a SAMPLE_DATA blob arrives.
 * AddBlobs and mergeSample feed blobs through AddBlob, while the queries read the map directly or
 * through getBlobs. Subclasses fix the SampleType through the protected constructors and supply
 * cloneSample; compareTo orders samples by descending intensity.
 */
package app.sample;

import b.a.model.LeakStatus;
import b.a.model.ReportContent;
import b.a.model.SampleType;
import b.a.model.SensorType;
import b.a.model.pipe.PipeType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 封装的Sample对象摘要表示
 */
public abstract class Sample implements Comparable,Serializable{
    /**
     * The type field is final, so every constructor chain ends here to set it.
     */
    protected Sample(SampleType type){
        m_eSampleType = type;
    }

    protected Sample(SampleType m_eSampleType,
                     int id,
                     int taskId,
                     String userName,
                     GeoPoint location,
                     SensorType sensorType,
                     PipeType pipeType,
                     int duration,
                     long time,
                     boolean hasWave,     //是否有波形数据
                     int counter,
                     double intensity,
                     double quality,
                     double probability,
                     LeakStatus status,
                     String comments,
                     boolean chopper,
                     int fileNum,
                     long lastUpdateTime) {
        // Delegates the shared fields to the eight-argument constructor, which in turn sets the
        // type.
        this(m_eSampleType, taskId, userName, location, sensorType, duration, time, hasWave);
        m_nId = id;
        m_nCounter = counter;
        m_nIntensity = intensity;
        m_nQuality = quality;
        m_nProbability = probability;
        m_eStatus = status;
        m_tComments = comments;
        m_bChopper = chopper;
        m_nNumOfPic = fileNum;
        m_nLastUpdateTime = lastUpdateTime;
    }


    protected Sample(SampleType m_eSampleType,
                     int taskId,
                     String userName,
                     GeoPoint location,
                     SensorType sensorType,
                     int duration,
                     long time,
                     boolean hasWave)   //是否有波形数据
    {
        this(m_eSampleType);
        m_nTaskID = taskId;
        m_tUserName = userName;
        m_cLocation = location;
        m_eSensorType = sensorType;
        m_nDuration = duration;
        m_nSampleTime = time;
        m_bHasWave = hasWave;
    }

    public abstract Sample cloneSample();

    /**
     * 按blob类型归类添加blob
     * @return 0表示成功，blob为null时返回3
     */
    public int AddBlob(SampleBlob blob) {
        // Returns 3 for a null blob and leaves both the map and m_bHasWave untouched; each later
        // blob access is guarded by error == 0, so a null is never dereferenced.
        int error;
        if (blob == null) error = 3;
        else error = 0;

        if (error == 0) {
            // Appends to the existing list for this type, or else starts a one-element list; a
            // null m_eBlobType is a valid HashMap key and gets its own list.
            if (m_acBlobs.containsKey(blob.m_eBlobType)) {
                List<SampleBlob> lst = m_acBlobs.get(blob.m_eBlobType);
                lst.add(blob);
            } else {
                List<SampleBlob> blobs = new ArrayList<>();
                blobs.add(blob);
                m_acBlobs.put(blob.m_eBlobType, blobs);
            }
        }
        //如果添加了SAMPLE_DATA类型的blob，则更新hasWave标志
        if (error == 0 && blob.m_eBlobType == ReportContent.SAMPLE_DATA)
            m_bHasWave = true;

        return error;
    }

    /**
     * @return 最后一个blob的添加结果
     */
    public int AddBlobs(Iterable<SampleBlob> blobs) {
        // Only the last blob's code is kept: blobs [null, b] return 0 although the null was
        // rejected, and an empty iterable returns 0.
        int error = 0;
        for (SampleBlob blob : blobs) {
            error = AddBlob(blob);
        }

        return error;
    }

    /**
     *
     * @return the blobs
     */
    public List<SampleBlob> getBlobs() {
        // Builds a new flat list, so callers can iterate it while blobs are being added; the order
        // across types follows HashMap iteration and is not fixed.
        List<SampleBlob> list = new ArrayList<SampleBlob>();
        for(List<SampleBlob> sublist : m_acBlobs.values()){
            list.addAll(sublist);
        }
        return list;
    }

    /**
     * @return 未删除的脏blob
     */
    public List<SampleBlob> getDirtyBlobs() {
        // Keeps blobs that are flagged dirty and not logically deleted; a blob that is both dirty
        // and deleted is skipped.
        List<SampleBlob> dirtyList = new ArrayList<>();

        for (List<SampleBlob> sublist : m_acBlobs.values()) {
            for (SampleBlob blob : sublist) {
                if (blob.m_bIsDirty && !blob.m_bIsDelete) {
                    dirtyList.add(blob);
                }
            }
        }
        return dirtyList;
    }

    // 检测Sample中的blobID是否 存在
    public boolean isBlobExist(int blobID) {
        // Scans every blob linearly and stops at the first ID match.
        boolean isIDExist = false;
        for (SampleBlob blob : getBlobs()) {
            if (blob.m_nID == blobID) {
                isIDExist = true;
                break;
            }
        }
        return isIDExist;
    }

    /**
     * 根据sample再次融合到自身
     */
    public Sample mergeSample(Sample sample)
    {
        // Adds the other sample's blobs without comparing IDs, so merging the same sample twice
        // doubles them. Merging a sample into itself still works because getBlobs returns a copy.
        if(sample != null){
            //更新blob
            AddBlobs(sample.getBlobs());
        }
        return this;
    }



    public int m_nId = -1;                                      // 样品编号
    public int m_nTaskID = -1;                                  // 所属任务ID
    public String m_tUserName = null;                           // 样品员username
    public GeoPoint m_cLocation = null;                         // 采样地点
    public SensorType m_eSensorType = SensorType.ACCELEROMETER; // 传感器类型
    public int m_nDuration = -1;                                // 采集时长
    public long m_nSampleTime = -1;                             // 采样时间
    public double m_nIntensity = -1;                            // 漏损强度
    public double m_nIntensity2 = -1;                           // 漏损强度2

    public double m_nQuality = -1;                              // 数据质量
    public double m_nQuality2 = -1;                             // 数据质量2
    public double m_nProbability = -1;                          // 发生概率
    public LeakStatus m_eStatus = LeakStatus.UNKNOWN;           // 处理状态
    public String m_tComments = "";                             // 用户添加的备注/反馈信息
    public boolean m_bChopper = false;                          // 是否断续
    public boolean m_bHasWave = false;                          // 是否有wave数据
    public final SampleType m_eSampleType;                      // Sample对象分类
    public boolean m_bIsConfirm = true;
    public int m_nNumOfPic = 0;                                 // 漏损点的照片个数
    public long m_nLastUpdateTime = -1;                         // 本地数据对应的最新修改时间
    public int m_nCounter = 1;                                  // 标志关联的sample的累计个数
    public boolean m_bIsManualPostion = true;
    public String m_tAddress = null;              //地址
    public double m_nFs;                            //采样频率

    public int m_nFittingCategoryCode = -1;        //管件分类
    public int m_nAccessPointTypeCode = -1;        //测点属性

    /** 传感器ID  */
    public int m_nSensorId = -1;

    public static final int OFFLINE_ID = -2;

    /** 按blob类型归类的blob集合 */
    public HashMap<ReportContent, List<SampleBlob>> m_acBlobs = new HashMap<>();

    public String toString() {
        // Shows the id and the sample time through Date.toString in the default time zone; an
        // unset time of -1 shows one millisecond before the epoch.
        return m_nId + " - " + new java.util.Date(m_nSampleTime);
    }
    public int compareTo(Object obj)
    {
        // A null argument gives -1, and a non-Sample throws ClassCastException. Example: this at
        // 5.0 against 3.0 gives Double.compare(3.0, 5.0) = -1.
        int result = -1;
        Sample sample = (Sample)obj;
        if(sample != null){
            // Higher intensity sorts first.
            result = Double.compare(sample.m_nIntensity, m_nIntensity);
        }
        return result;
    }


    public String toSubmitParamsString()
    {
        String message = "";
        try {
            // A null m_cLocation or m_eStatus throws inside the try, and the method then returns
            // that exception's message instead of the summary.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            message = String.format("ID: %d, task: %d, user: %s, [%.5f, %.5f], time: %s, [intensity,quality,probability]: [%.2f, %.2f, %.2f], status: %s(%d), comment: %s, address: %s, AccessPoint: %d, %d, SensorID: %d",
                    m_nId, m_nTaskID, m_tUserName, m_cLocation.m_nLatitude, m_cLocation.m_nLongitude, dateFormat.format(new Date( m_nSampleTime)),
                    m_nIntensity, m_nQuality, m_nProbability, m_eStatus.m_tDisplayName, m_eStatus.ordinal(), m_tComments,
                    m_tAddress, m_nFittingCategoryCode, m_nAccessPointTypeCode, m_nSensorId);
        } catch (Throwable e) {
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

}
