package com.dortara;

/** A periodic haptic effect: a waveform repeated at a frequency, with attack and fade. */
public class PeriodicEffectDefinition {
	final int mWaveform, mMagnitude, mFrequency, mStyle, mAttackTime, mAttackLevel, mFadeTime,
			mFadeLevel, mActuatorIndex;

	public PeriodicEffectDefinition(int waveform, int magnitude, int frequency, int style, int attackTime,
			int attackLevel, int fadeTime, int fadeLevel, int actuatorIndex) {
		mWaveform = waveform;
		mMagnitude = magnitude;
		mFrequency = frequency;
		mStyle = style;
		mAttackTime = attackTime;
		mAttackLevel = attackLevel;
		mFadeTime = fadeTime;
		mFadeLevel = fadeLevel;
		mActuatorIndex = actuatorIndex;
	}
}
