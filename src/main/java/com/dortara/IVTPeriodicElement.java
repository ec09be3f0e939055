package com.dortara;

/** An IVT element of kind 0 that plays a PeriodicEffectDefinition. */
public class IVTPeriodicElement extends IVTElement {
	private final PeriodicEffectDefinition mDefinition;

	public IVTPeriodicElement(int time, PeriodicEffectDefinition definition) {
		super(0, time);
		mDefinition = definition;
	}
}
