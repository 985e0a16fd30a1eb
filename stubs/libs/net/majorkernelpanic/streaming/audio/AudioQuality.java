/*
 * Stand-in for the libstreaming RTSP streaming library (net.majorkernelpanic.streaming): audio
 * sampling rate and bit rate.
 */
package net.majorkernelpanic.streaming.audio;

public class AudioQuality {
    public int samplingRate;
    public int bitRate;

    public AudioQuality(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
