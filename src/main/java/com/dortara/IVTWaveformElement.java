package com.dortara;

/** An IVT element of kind 3 that plays a WaveformEffectDefinition. */
public class IVTWaveformElement extends IVTElement {
	private final WaveformEffectDefinition mDefinition;

	public IVTWaveformElement(int time, WaveformEffectDefinition definition) {
		super(3, time);
		mDefinition = definition;
	}
}
