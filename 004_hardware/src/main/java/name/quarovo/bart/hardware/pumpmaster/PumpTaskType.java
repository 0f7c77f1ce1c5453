/*
 * Kinds of pump task: post-pay fueling, prepaid fueling or a price change.
 */
package name.quarovo.bart.hardware.pumpmaster;

public enum PumpTaskType {
    PostPayFueling,
    PrePaidFueling,
    PriceChange

}
