/*
 * Reads pump and hose setup from a database into PumpConfiguration objects, one per result row,
 * ordered by logical id. getConfiguration looks up the configuration element by name and opens the
 * database connection. It then runs one joined query over dispensers, their main and sub
 * assortments and each assortment's unit, and maps each row, filling defaults for missing values.
 * On an error, BartException.handleException gets the exception and the rows read so far are
 * returned. An opened connection is closed on both paths. main prints the count for the
 * GasPumpMaster element.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.sql.DatabaseConnection;
import name.quarovo.bart.util.sql.DatabaseConnectionFactory;

import org.w3c.dom.Element;

/**
 * Builds PumpConfiguration objects from the database named by the "db" attribute of a
 * configuration element; the pumps' serial port is the element's "serialPort" attribute.
 */
public class DBInformation {
    
    // Pobiera liste zawierającą obiekty PumpConfiguration
    public static List<PumpConfiguration> getConfiguration(String nazwa){
        
        // Filled row by row; on an exception it is returned as it stands, so a caller may get a
        // partial or empty list rather than an error.
        List<PumpConfiguration> pumpConfigurations = new ArrayList<>();
        DatabaseConnection db = null;
        Element e = null;
        try{
        	e = Configuration.getInstance().getElement(nazwa);
            db = DatabaseConnectionFactory.getDatabaseConnection(e.getAttribute("db").trim());
            Statement stat =  db.getConnection().createStatement();
            // The LEFT JOINs keep dispensers lacking a main or sub assortment, or whose assortment
            // has no unit; those columns come back NULL and the defaults below apply. DISTINCT
            // drops duplicate rows the joins may produce, and the subquery limits rows to
            // dispensers whose REPLOCDB matches the value from GET_REPLOCDB.
            ResultSet result = 
            stat.executeQuery(
                    		 "SELECT DISTINCT DISPENSERS.REPLOCDB, DISPENSERS.REPLOCID, DISPENSERS.DRIVERNAME /*NAZWA DRIVERA DO DYSTRYBUTORA*/, "
                            +"DISPENSERS.PUMPNUMBER, DISPENSERS.HOSENUMBER, DISPENSERS.HARDWAREADDRESS, DISPENSERS.FKASSREPLOCDB, "
                            +"DISPENSERS.FKASSREPLOCID, DISPENSERS.FKSASREPLOCDB, DISPENSERS.FKSASREPLOCID, DISPENSERS.NEEDAUTHORISATION, "
                            +"DISPENSERS.LOGICALID, DISPENSERS.AUTHOSERVTIME, WA1.VATRATE AS WA1VATRATE, "
                            +"WA1.VATCLASSIFICATION AS WA1VATCLASSIFICATION, MU1.UNITSYMBOL AS MU1UNITSYMBOL, MU1.UNITPRECISION AS MU1UNITPRECISION, "
                            +"MU1.PRICEPRECISION AS MU1PRICEPRECISION, WA1.PRICE AS WA1PRICE, WA1.NAME AS WA1NAME, WA2.VATRATE AS WA2VATRATE, "
                            +"WA2.VATCLASSIFICATION AS WA2VATCLASSIFICATION, MU2.UNITSYMBOL AS MU2UNITSYMBOL, MU2.UNITPRECISION AS MU2UNITPRECISION, "
                            +"MU2.PRICEPRECISION AS MU2PRICEPRECISION, WA2.PRICE AS WA2PRICE, WA2.NAME AS WA2NAME "
                            +"FROM DISPENSERS "
                            +"LEFT JOIN WETBARASSORT WA1 ON (DISPENSERS.FKASSREPLOCDB = WA1.REPLOCDB AND DISPENSERS.FKASSREPLOCID = WA1.REPLOCID) "
                            +"LEFT JOIN MESUREUNITS MU1 ON (WA1.FKUNIREPLOCDB = MU1.REPLOCDB AND WA1.FKUNIREPLOCID = MU1.REPLOCID) "
                            +"LEFT JOIN WETBARASSORT WA2 ON (DISPENSERS.FKSASREPLOCDB = WA2.REPLOCDB AND DISPENSERS.FKSASREPLOCID = WA2.REPLOCID) "
                            +"LEFT JOIN MESUREUNITS MU2 ON (WA2.FKUNIREPLOCDB = MU2.REPLOCDB AND WA2.FKUNIREPLOCID = MU2.REPLOCID) "
                            +"WHERE DISPENSERS.REPLOCDB = (SELECT REPLOCDB FROM GET_REPLOCDB) "
                            +"ORDER BY DISPENSERS.LOGICALID;"
            );
            
            while (result.next()){
                PumpConfiguration nowy = new PumpConfiguration();
                int intValue;
                String stringValue;
                // JDBC getInt and getDouble return 0 for SQL NULL, so missing ids, numbers and
                // prices become 0; string columns instead use wasNull to choose a default.
                nowy.setRepLocDb(result.getInt("REPLOCDB"));
                nowy.setRepLocId(result.getInt("REPLOCID"));
                nowy.setType(result.getString("DRIVERNAME"));
                // The port comes from the configuration element, so every pump in the list gets
                // the same one.
                nowy.setSerialPort(e.getAttribute("serialPort"));
                nowy.setPumpNumber(result.getInt("PUMPNUMBER"));
                nowy.setHoseNumber(result.getInt("HOSENUMBER"));
                stringValue = result.getString("HARDWAREADDRESS");
                // wasNull reports on the most recent getter only, which is why each string is read
                // into stringValue just before its check.
                nowy.setHwAdr(result.wasNull() ? "" : stringValue);
                nowy.setAssortDb(result.getInt("FKASSREPLOCDB")); 
                nowy.setAssortId(result.getInt("FKASSREPLOCID"));
                nowy.setSubAssortDb(result.getInt("FKSASREPLOCDB"));
                nowy.setSubAssortId(result.getInt("FKSASREPLOCID"));
                stringValue = result.getString("NEEDAUTHORISATION");
                nowy.setAuthTypeSet(result.wasNull() ? "" : stringValue);
                nowy.setLogicalId(result.getInt("LOGICALID"));
                // czas obsługi autoryzacji nie krótszy niż 30
                nowy.setAuthoServTime((intValue = result.getInt("AUTHOSERVTIME")) < 30 ? 30 : intValue);
                // Every configuration built here gets pay type "C".
                nowy.setPayType("C");
                stringValue = result.getString("WA1VATRATE");
                // A missing main assortment gives VAT rate "A".
                nowy.setVatRate(result.wasNull() ? "A" : stringValue);
                stringValue = result.getString("WA1VATCLASSIFICATION");
                nowy.setVatClassification(result.wasNull() ? "" : stringValue);
                stringValue = result.getString("MU1UNITSYMBOL");
                nowy.setUnitSymbol(result.wasNull() ? "" : stringValue);
                // A value of 0, from a NULL or a stored zero, falls back to 2 for both unit and
                // price precision.
                nowy.setUnitPrecision((intValue = result.getInt("MU1UNITPRECISION")) == 0 ? 2 : intValue);
                nowy.setPricePrecision((intValue = result.getInt("MU1PRICEPRECISION")) == 0 ? 2 : intValue);
                nowy.setPrice(result.getDouble("WA1PRICE"));
                stringValue = result.getString("WA1NAME");
                nowy.setName(result.wasNull() ? "" : stringValue);
                // Sub-assortment fields use the same defaults as the main ones: "A" for VAT rate,
                // "" for text and 2 for precisions.
                stringValue = result.getString("WA2VATRATE");
                nowy.setSubVatRate(result.wasNull() ? "A" : stringValue);
                stringValue = result.getString("WA2VATCLASSIFICATION");
                nowy.setSubVatClassification(result.wasNull() ? "" : stringValue);
                stringValue = result.getString("MU2UNITSYMBOL");
                nowy.setSubUnitSymbol(result.wasNull() ? "" : stringValue);
                nowy.setSubUnitPrecision((intValue = result.getInt("MU2UNITPRECISION")) == 0 ? 2 : intValue);
                nowy.setSubPricePrecision((intValue = result.getInt("MU2PRICEPRECISION")) == 0 ? 2 : intValue);
                nowy.setSubPrice(result.getDouble("WA2PRICE"));
                stringValue = result.getString("WA2NAME");
                nowy.setSubName(result.wasNull() ? "" : stringValue);
                pumpConfigurations.add(nowy);
            }
            result.close();
            stat.close();
        }catch(Exception err){
            BartException.handleException(err);
            return pumpConfigurations;
        }finally{
            // db stays null when the element lookup or the connection fails, so close is attempted
            // only on a connection that was opened.
            if (db != null){
                db.close();
            }
        }
        return pumpConfigurations;
    }
	
	/**
	 * Quick check that prints how many configurations the GasPumpMaster element yields.
	 */
	public static void main(String []args){
            
            int ile = DBInformation.getConfiguration("GasPumpMaster").size();
            System.out.println("coas"+ile);
	}
}
