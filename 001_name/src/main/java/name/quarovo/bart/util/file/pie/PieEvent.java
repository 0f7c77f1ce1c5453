package name.quarovo.bart.util.file.pie;

import java.io.File;
import java.util.EventObject;

public class PieEvent extends EventObject {

    private File file;

    private PieEvent(Pie source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Package-level factory, so only Pie builds these events.
     */
    static PieEvent createEvent(Pie source, File file) {
        return new PieEvent(source, file);
    }
}
