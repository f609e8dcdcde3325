package com.github.lanveria.wxpay.model;

/**
 * 订单查询请求
 *
 */
public class OrderQueryRequest {

    /** 微信订单号 */
    private String transactionId;
    /** 商户订单号 */
    private String outTradeNo;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
