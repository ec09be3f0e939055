package com.dortara;

/** An IVT element of kind 2: repeats the elements that follow it. */
public class IVTRepeatElement extends IVTElement {
	private final int mCount;
	private final int mDuration;

	public IVTRepeatElement(int time, int count, int duration) {
		super(2, time);
		mCount = count;
		mDuration = duration;
	}
}
