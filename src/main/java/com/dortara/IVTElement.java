/*
 * Models a timed element that holds a type code and a play time in milliseconds. It also builds
 * concrete element objects from a flat int array, where slot 0 selects the kind and the later
 * slots fill that kind's definition. The base getBuffer returns null.
 */
package com.dortara;

/**
 * Defines an element
 */
public class IVTElement {

	IVTElement(int type, int time) {
		setType(type);
		setTime(time);
	}

	private int type;
	private int time;

	void setType(int value) {
		type = value;
	}

	/**
	 * Returns the type of IVT element.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the play time of the IVT element in milliseconds.
	 */
	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Returns the play time of the IVT element in milliseconds.
	 */
	public int getTime() {
		return time;
	}

	public int[] getBuffer() {
		return null;
	}

	/**
	 * A null buffer gives null. Codes 0 to 3 select the periodic, mag-sweep, repeat and waveform
	 * kinds, and any other code falls through to null. Slot 1 is the time for codes 0, 1 and 3.
	 */
	static IVTElement newIVTElement(int[] buffer) {

		if (buffer == null) {
			return null;
		}

		switch (buffer[0]) {
		case 0:
			int time = buffer[1];
			int waveform = buffer[2];
			int magnitude = buffer[3];
			int frequency = buffer[4];
			int style = buffer[5];
			int attackTime = buffer[6];
			int attackLevel = buffer[7];
			int fadeTime = buffer[8];
			int fadeLevel = buffer[9];
			int actuatorIndex = buffer[10];

			PeriodicEffectDefinition def = new PeriodicEffectDefinition(
					waveform, magnitude, frequency, style, attackTime, attackLevel, fadeTime, fadeLevel,
					actuatorIndex);
			return new IVTPeriodicElement(time, def);

		// The locals declared under case 0 are reused here because a switch shares one scope. This
		// layout reads ten slots and has no fade level.
		case 1:
			time = buffer[1];
			magnitude = buffer[2];
			int freq0 = buffer[3];
			int freq1 = buffer[4];
			style = buffer[5];
			attackTime = buffer[6];
			attackLevel = buffer[7];
			fadeTime = buffer[8];
			actuatorIndex = buffer[9];
			MagSweepEffectDefinition msDef = new MagSweepEffectDefinition(
					magnitude, freq0, freq1, style, attackTime, attackLevel, fadeTime, actuatorIndex);
			return new IVTMagSweepElement(time, msDef);

		case 2:
			// The three slots after the code are passed straight to the repeat element's
			// constructor.
			return new IVTRepeatElement(buffer[1], buffer[2], buffer[3]);

		case 3:
			time = buffer[1];
			// The magnitudes come from slots 3 and 4, and slot 2 is not read.
			int mag1 = buffer[3];
			int mag2 = buffer[4];
			int dur1 = buffer[5];
			int delay = buffer[6];
			int dur2 = buffer[7];

			WaveformEffectDefinition waveDef = new WaveformEffectDefinition(null, mag1, mag2,
					dur1, delay, dur2);
			return new IVTWaveformElement(time, waveDef);

		}
		return null;
	}
}
