/*
 * Names an order by WeChat transaction ID or merchant order number; objectToMap maps these to
 * transaction_id and out_trade_no and omits whichever is null.
 */
package com.github.lanveria.wxpay.model;

/**
 * 订单查询请求
 *
 */
public class OrderQueryRequest {

    private String transactionId;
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
