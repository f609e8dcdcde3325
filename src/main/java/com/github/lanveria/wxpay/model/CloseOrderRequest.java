/*
 * Carries only the merchant order number, which WxpayUtils.objectToMap would name out_trade_no.
 */
package com.github.lanveria.wxpay.model;

/**
 * 关闭订单请求
 *
 */
public class CloseOrderRequest {

    private String outTradeNo;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
