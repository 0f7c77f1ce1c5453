/*
 * Abstract base for a pump job holding a fixed type and a status, which stays null since nothing
 * here sets it.
 */
package name.quarovo.bart.hardware.pumpmaster;

public abstract class PumpTask {

    private final PumpTaskType taskType;

    private PumpTaskStatus taskStatus;

    public PumpTask(PumpTaskType taskType) {
        this.taskType = taskType;
    }

    public PumpTaskType getTaskType() {return taskType;}
    public PumpTaskStatus getTaskStatus() {return taskStatus;}
}
