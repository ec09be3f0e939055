package openlight.co.thermalmonitor;

/** What the thermal monitor app sends: its levels, by name. */
public class ThermalIntent {

    /** The thermal levels, coolest first; COOLING follows a shutdown. */
    public enum Level {
        SAFE, SHUTDOWN, COOLING
    }
}
