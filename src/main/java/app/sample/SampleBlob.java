/*
 * Holds one binary attachment of a sample, tagged with the ReportContent type that Sample uses as
 * its grouping key, plus the dirty and logical-delete flags that Sample.getDirtyBlobs filters on.
 */
package app.sample;

import b.a.model.ReportContent;

import java.io.Serializable;

public class SampleBlob implements Serializable {

    public int m_nID;
    public byte[] m_acblob;
    public ReportContent m_eBlobType;
    public boolean m_bIsDirty;

    public long m_nCreateTime = System.currentTimeMillis(); //创建对象时的毫秒时间戳
    public boolean m_bIsDelete = false; // 逻辑删除，默认为false表明正常，为true表明已逻辑删除
    public String m_tUserName;
    public String m_tAdditionalInfo;
    public int m_nSampleNum;

    public SampleBlob() {
        m_bIsDirty = false;
        m_nSampleNum = 0;
    }

    /**
     * m_nCreateTime still comes from its field initializer, so it records when this object was
     * built; the byte array is kept by reference.
     */
    public SampleBlob(int id, byte[] blob, ReportContent type, boolean isDirty,
                      int sampleNum, String userName, String additionalInfo) {
        m_nID = id;
        m_acblob = blob;
        m_eBlobType = type;
        m_bIsDirty = isDirty;
        m_tUserName = userName;
        m_tAdditionalInfo = additionalInfo;
        m_nSampleNum = sampleNum;
    }

}
