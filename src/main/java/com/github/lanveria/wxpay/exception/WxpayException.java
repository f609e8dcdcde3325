/*
 * Checked, message-only exception; xmlToMap throws it for unparsable XML.
 */
package com.github.lanveria.wxpay.exception;

/**
 * 微信支付异常
 *
 */
public class WxpayException extends Exception {

    public WxpayException(String message) {
        super(message);
    }
}
