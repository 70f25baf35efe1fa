/*
 * Builds an in-memory 16-bit mono PCM WAV file: writeSamples places the samples after a 44-byte
 * gap, then copies the header from createWavHeader into that gap.
 */
package b.a.wav;

import app.api.ResultHolder;

public class WavWriter {
    public static int writeSamples(ResultHolder<byte[]> xatArray, short[] atSamples, int nSampleCount, int nRate)
    {
        // A count of zero or less leaves the holder untouched; 0 is returned either way.
        if(nSampleCount>0)
        {
            // For example, 100 samples give a 244-byte array: 44 header bytes plus 200 data bytes.
            xatArray.value = new byte[(nSampleCount * 2) + 44];
            for (int i = 0; i < nSampleCount; i++) {
                short nHalf = atSamples[i];
                // Each sample is stored little-endian, with the low byte first.
                xatArray.value[(i * 2) + 44  ] = (byte) (nHalf & 0xFF);
                xatArray.value[(i * 2) + 44+1] = (byte) ((nHalf >> 8) & 0xFF);
            }

            byte[] atHeader = createWavHeader((nSampleCount *2), nRate);
            System.arraycopy(atHeader,0,xatArray.value,0,atHeader.length);
        }
        return 0;
    }

    private static void writeIntLittleEndian(byte[] target ,int value){

        for (int i = 0; i < target.length; i++)
        {
            // Writes every byte of target, least significant first; a 4-byte target therefore
            // receives a full 32-bit little-endian int.
            target[i] = (byte)(value >> (8 * i));
        }
    }

    public static byte[] createWavHeader(int dataSize, int sampleRate)
    {
        // With dataSize 200 the file is 244 bytes and the RIFF size is 236; at 8000 Hz the byte
        // rate is 16000.
        int fileSize = dataSize+44;
        int riffChunkSize = fileSize - 8;
        int byteRate = sampleRate * 16 / 8;

        byte[] header = new byte[44];

        // Each 4-byte tag array doubles as the scratch buffer for the numeric fields that follow
        // it.
        byte[] tmp = "RIFF".getBytes();
        System.arraycopy(tmp,0, header, 0, tmp.length);
        writeIntLittleEndian(tmp,riffChunkSize);
        System.arraycopy(tmp,0,header,4,tmp.length);

        tmp = "WAVE".getBytes();
        System.arraycopy(tmp,0,header,8,tmp.length);

        tmp = "fmt ".getBytes();
        System.arraycopy(tmp,0,header,12,tmp.length);

        byte bits = 16;
        tmp [0] = bits; tmp[1] = 0; tmp[2] = 0; tmp[3] = 0;
        System.arraycopy(tmp,0,header,16,tmp.length);

        // Writes format 1 (PCM) at offset 20, then reuses the same two bytes to set 1 channel at
        // offset 22.
        tmp[0] = 1;tmp[1] = 0;
        System.arraycopy(tmp,0,header,20,2);
        System.arraycopy(tmp,0,header,22,2);

        writeIntLittleEndian(tmp,sampleRate);
        System.arraycopy(tmp,0,header,24,tmp.length);

        writeIntLittleEndian(tmp,byteRate);
        System.arraycopy(tmp,0,header,28,tmp.length);

        // Block align 2 and 16 bits per sample.
        tmp[0] = 2; tmp[1] = 0;
        System.arraycopy(tmp,0,header,32,2);
        tmp[0] = 16;tmp[1] = 0;
        System.arraycopy(tmp,0,header,34,2);


        tmp = "data".getBytes();
        System.arraycopy(tmp,0,header,36,tmp.length);

        writeIntLittleEndian(tmp,dataSize);
        System.arraycopy(tmp,0,header,40,tmp.length);
        return header;
    }



}
