package com.dortara;

/** A magnitude sweep haptic effect between two frequencies, with attack and fade. */
public class MagSweepEffectDefinition {
	final int mMagnitude, mFrequency0, mFrequency1, mStyle, mAttackTime, mAttackLevel, mFadeTime,
			mActuatorIndex;

	public MagSweepEffectDefinition(int magnitude, int frequency0, int frequency1, int style, int attackTime,
			int attackLevel, int fadeTime, int actuatorIndex) {
		mMagnitude = magnitude;
		mFrequency0 = frequency0;
		mFrequency1 = frequency1;
		mStyle = style;
		mAttackTime = attackTime;
		mAttackLevel = attackLevel;
		mFadeTime = fadeTime;
		mActuatorIndex = actuatorIndex;
	}
}
