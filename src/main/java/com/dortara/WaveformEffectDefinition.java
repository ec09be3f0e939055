package com.dortara;

/** A waveform haptic effect: sample data, or two magnitudes with durations and a delay between. */
public class WaveformEffectDefinition {
	final byte[] mData;
	final int mMagnitude1, mMagnitude2, mDuration1, mDelay, mDuration2;

	public WaveformEffectDefinition(byte[] data, int magnitude1, int magnitude2, int duration1, int delay,
			int duration2) {
		mData = data;
		mMagnitude1 = magnitude1;
		mMagnitude2 = magnitude2;
		mDuration1 = duration1;
		mDelay = delay;
		mDuration2 = duration2;
	}
}
