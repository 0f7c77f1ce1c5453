/*
 * Lists the license kinds that LicenseData stores by name.
 */
package name.quarovo.bart.util.security;

public enum LicenseType {
    EBasen,
    ETank,
    EHotel,
    EStadion,
    EDostep,
    EWyciag,
    EParking
}
