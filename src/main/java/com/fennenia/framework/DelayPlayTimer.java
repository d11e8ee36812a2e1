/*
 * Plain holder pairing a delay in milliseconds with an int magic value and the loop and isEffect
 * flags.
 */
package com.fennenia.framework;

class DelayPlayTimer {
    public long milliSeconds;
    public int magic;
    public boolean loop;
    public boolean isEffect;

    public DelayPlayTimer(long milliSeconds, int magic, boolean loop, boolean isEffect){
        this.milliSeconds = milliSeconds;
        this.magic = magic;
        this.loop = loop;
        this.isEffect = isEffect;
    }
}
