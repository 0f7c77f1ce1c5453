/*
 * Mutable holder of pump settings: device type, hardware address and serial port, report-location,
 * pump and hose numbers, assortment and sub-assortment ids, authorization and payment settings,
 * and two parallel sets of product data covering VAT, unit, precision, price and name, the second
 * set prefixed sub. Each field has a plain getter and setter with no checks, so any value,
 * including null, negative numbers or duplicates of another configuration, is stored and returned
 * exactly as given.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

public class PumpConfiguration {

    /**
     * Only these three fields have defaults, so a configuration that never sets them still returns
     * the preset type, address "1" and port "COM1".
     */
    private String type="COMPAC C4000";
    /**
     * Kept as a String with no parsing here, so "01" and "1" are different values.
     */
    private String hwAdr="1";
    private String serialPort="COM1";

    /**
     * The remaining int fields start at 0 and the String fields at null until set, so a reader
     * cannot tell an unset id from one set to 0.
     */
    private int repLocDb;
    private int repLocId;
    private int pumpNumber;
    private int hoseNumber;
    private int assortDb;
    private int assortId;
    private String deviceId;
    private int subAssortDb;
    private int subAssortId;
    private int logicalId;
    private int authoServTime;
    private String authTypeSet;
    private String payType;

    /**
     * VAT rate and classification are strings, stored without any format check.
     */
    private String vatRate;
    private String vatClassification;
    private String unitSymbol;
    /**
     * Plain ints with no range check; nothing in this class rounds Price or any quantity by them.
     */
    private int unitPrecision;
    private int pricePrecision;
    /**
     * A double, so a price such as 0.1 may not be held exactly; pricePrecision is kept separately
     * and is not applied here.
     */
    private double Price;
    private String Name;

    /**
     * These seven fields mirror the seven product fields above one for one; setting a field in one
     * set never changes the other set.
     */
    private String subVatRate;
    private String subVatClassification;
    private String subUnitSymbol;
    private int subUnitPrecision;
    private int subPricePrecision;
    private double subPrice;
    private String subName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public String getHwAdr() {
        return hwAdr;
    }

    /**
     * The parameter is named hwaddr but is assigned to hwAdr; passing null replaces the default
     * "1" with null.
     */
    public void setHwAdr(String hwaddr) {
        hwAdr = hwaddr;
    }


    public int getRepLocDb() {
        return repLocDb;
    }

    public void setRepLocDb(int repLocDb) {
        this.repLocDb = repLocDb;
    }


    public int getRepLocId() {
        return repLocId;
    }

    public void setRepLocId(int repLocId) {
        this.repLocId = repLocId;
    }


    public int getPumpNumber() {
        return pumpNumber;
    }

    public void setPumpNumber(int pumpNumber) {
        this.pumpNumber = pumpNumber;
    }


    public int getHoseNumber() {
        return hoseNumber;
    }

    public void setHoseNumber(int hoseNumber) {
        this.hoseNumber = hoseNumber;
    }


    public int getAssortDb() {
        return assortDb;
    }

    public void setAssortDb(int assortDb) {
        this.assortDb = assortDb;
    }


    public int getAssortId() {
        return assortId;
    }

    public void setAssortId(int assortId) {
        this.assortId = assortId;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public int getSubAssortDb() {
        return subAssortDb;
    }

    public void setSubAssortDb(int subAssortDb) {
        this.subAssortDb = subAssortDb;
    }


    public int getSubAssortId() {
        return subAssortId;
    }

    public void setSubAssortId(int subAssortId) {
        this.subAssortId = subAssortId;
    }


    public int getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(int logicalId) {
        this.logicalId = logicalId;
    }


    public int getAuthoServTime() {
        return authoServTime;
    }

    public void setAuthoServTime(int authoServTime) {
        this.authoServTime = authoServTime;
    }


    public String getAuthTypeSet() {
        return authTypeSet;
    }

    public void setAuthTypeSet(String authTypeSet) {
        this.authTypeSet = authTypeSet;
    }


    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getVatRate() {
    	return vatRate;
    }

    public void setVatRate(String vatRate) {
    	this.vatRate = vatRate;
    }


    public String getVatClassification() {
    	return vatClassification;
    }

    public void setVatClassification(String vatClassification) {
    	this.vatClassification = vatClassification;
    }


    public String getUnitSymbol() {
    	return unitSymbol;
    }

    public void setUnitSymbol(String unitSymbol) {
    	this.unitSymbol = unitSymbol;
    }


    public int getUnitPrecision() {
    	return unitPrecision;
    }

    public void setUnitPrecision(int unitPrecision) {
    	this.unitPrecision = unitPrecision;
    }


    public int getPricePrecision() {
    	return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
    	this.pricePrecision = pricePrecision;
    }


    public double getPrice() {
    	return Price;
    }

    public void setPrice(double Price) {
    	this.Price = Price;
    }


    public String getName() {
    	return Name;
    }

    public void setName(String Name) {
    	this.Name = Name;
    }


    public String getSubVatRate() {
    	return subVatRate;
    }

    public void setSubVatRate(String subVatRate) {
    	this.subVatRate = subVatRate;
    }


    public String getSubVatClassification() {
    	return subVatClassification;
    }

    public void setSubVatClassification(String subVatClassification) {
    	this.subVatClassification = subVatClassification;
    }


    public String getSubUnitSymbol() {
    	return subUnitSymbol;
    }

    public void setSubUnitSymbol(String subUnitSymbol) {
    	this.subUnitSymbol = subUnitSymbol;
    }


    public int getSubUnitPrecision() {
    	return subUnitPrecision;
    }

    public void setSubUnitPrecision(int subUnitPrecision) {
    	this.subUnitPrecision = subUnitPrecision;
    }


    public int getSubPricePrecision() {
    	return subPricePrecision;
    }

    public void setSubPricePrecision(int subPricePrecision) {
    	this.subPricePrecision = subPricePrecision;
    }


    public double getSubPrice() {
    	return subPrice;
    }

    public void setSubPrice(double subPrice) {
    	this.subPrice = subPrice;
    }


    public String getSubName() {
    	return subName;
    }

    public void setSubName(String subName) {
    	this.subName = subName;
    }



    public String getSerialPort() {
        return serialPort;
    }

    /**
     * Passing null removes the "COM1" default, and getSerialPort then returns null.
     */
    public void setSerialPort(String serialPort) {
        this.serialPort = serialPort;
    }

}
