/*
 * Callback for ReaderPanel: it is told whether a serial number arrived or a card entered or left,
 * together with the panel and the triggering event.
 */
package name.quarovo.bart.hardware.bpdriver.common.swing;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public interface ReaderPanelListener {
	public enum NotifyType {NewSerialNumber, CardInField, CardOutField};
	public void readerPanelUpdate(NotifyType type, ReaderPanel readerPanel, BPDriverEvent bpDriverEvent);
}
