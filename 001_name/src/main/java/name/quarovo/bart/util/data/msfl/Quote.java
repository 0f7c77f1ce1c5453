package name.quarovo.bart.util.data.msfl;

/**
 * Notowanie instrumentu ({@link Instrument}).
 */
public class Quote {
}
