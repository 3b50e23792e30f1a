/*
 * Results an inquiry reports to the game's listener; the tests observe PAY_SUCCESS, PAY_FAILED and
 * EXPIRED.
 */
package cn.m4399.recharge.model;

/**
 * The states an inquired order can be in.
 */
public enum OrderState {
    PAY_SUCCESS, PAY_FAILED, INQUIRY_FAIELD, EXPIRED, PROCESSING, SIGN_INVALID, UNKNOWN
}
