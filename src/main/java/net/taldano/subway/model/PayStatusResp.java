/*
 * Gson target for the pay answers; a missing status stays 0.
 */
package net.taldano.subway.model;

public class PayStatusResp {
    // 0-未支付 1-已支付
    public int status;
}
