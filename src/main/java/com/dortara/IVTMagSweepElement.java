package com.dortara;

/** An IVT element of kind 1 that plays a MagSweepEffectDefinition. */
public class IVTMagSweepElement extends IVTElement {
	private final MagSweepEffectDefinition mDefinition;

	public IVTMagSweepElement(int time, MagSweepEffectDefinition definition) {
		super(1, time);
		mDefinition = definition;
	}
}
