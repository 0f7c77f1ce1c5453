package name.quarovo.bart.hardware.bpdriver.gaspump;

/** Stan dystrybutora paliw */
public enum GasPumpState{
	
	/** Dystrybutora nieaktywny */
	Offline,
	
	/** Dystrybutor gotowy na autoryzację z zewnątrz */
	Idle,
	
	/** Trwa proces autoryzacji (podnoszony 1 z węży) */
	DuringAuthorization,
	
	/** W trakcie tankowania */
	Fueling,
	
	/** Pompa zgłasza błąd */
	Error
}
