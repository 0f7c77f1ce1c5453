/*
 * Input states for DigitalInputLineEvent; Adam4052 posts only High and Low.
 */
package name.quarovo.bart.hardware.bpdriver.io;

public enum DigitalInputState {
    High,
    Low,
    Open,
    Close
}
