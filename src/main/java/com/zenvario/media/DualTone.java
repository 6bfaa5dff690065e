package com.zenvario.media;

/**
 * Dual-tone in a tone-controlled playback
 */
public class DualTone {

    public int[] interleavedTones;
    public int volume;
    public int duration;

    public DualTone(int[] freq1, int[] freq2, int[] freq3, int duration, int volume) {
        int numTones = freq1.length;
        if (freq2.length < numTones) numTones = freq2.length;
        if (freq3.length < numTones) numTones = freq3.length;

        this.volume = volume;
        this.duration = duration;
        interleavedTones = new int[numTones * 3];
        for (int i=0; i<numTones; i++) {
            interleavedTones[3*i] = freq1[i] > 0 ? freq1[i] : 0;
            interleavedTones[3*i+1] = freq2[i] > 0 ? freq2[i] : 0;
            interleavedTones[3*i+2] = freq3[i] > 0 ? freq3[i] : 0;
        }
    }

    public DualTone(int freq1, int freq2, int freq3, int duration, int volume) {
        this.volume = volume;
        this.duration = duration;
        interleavedTones = new int[3];
        interleavedTones[0] = freq1 > 0 ? freq1 : 0;
        interleavedTones[1] = freq2 > 0 ? freq2 : 0;
        interleavedTones[2] = freq3 > 0 ? freq3 : 0;
    }

}
