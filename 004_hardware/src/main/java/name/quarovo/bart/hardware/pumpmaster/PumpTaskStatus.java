/*
 * States a pump task passes through: waiting, performing, then completed.
 */
package name.quarovo.bart.hardware.pumpmaster;

public enum PumpTaskStatus {
    Waiting,
    Performing,
    Completed

    
}
