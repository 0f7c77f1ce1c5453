/*
 * Plain holder for one traded instrument: name, symbol, the raw and the processed quote arrays, a
 * stake per point and an in-use flag. Both public constructors pass through the private one, so
 * stakePerPoint starts at DEFAULT_STAKE and quotes starts null unless assigned later.
 */
package name.quarovo.bart.util.data.msfl;

public class Instrument {

    public static final float DEFAULT_STAKE = 1.0F;
    public String name;
    public String symbol;
    public Quote[] rawQuotes;
    public Quote[] quotes;
    public float stakePerPoint;
    public boolean inUse;

    public Instrument() {
        this(null, null, null, null, DEFAULT_STAKE);
    }

    public Instrument(String name, String symbol, Quote[] rawQuotes) {
        this(name, symbol, rawQuotes, null, DEFAULT_STAKE);
    }

    private Instrument(String name, String symbol, Quote[] rawQuotes, Quote[] quotes, float stakePerPoint) {
        this.name = name;
        this.symbol = symbol;
        this.rawQuotes = rawQuotes;
        this.quotes = quotes;
        this.stakePerPoint = stakePerPoint;
    }
}
