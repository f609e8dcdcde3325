/*
 * Chooses MD5 or HMAC-SHA256 in WxpayUtils.generateSignature, with MD5 as the fallback.
 */
package com.github.lanveria.wxpay.constants;

/**
 * 签名类型
 *
 */
public enum SignType {

    MD5,

    HMAC_SHA256
}
