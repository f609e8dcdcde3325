/*
 * Names refunds by any of four identifiers: transaction ID, merchant order number, merchant refund
 * number or refund ID. Through WxpayUtils.objectToMap they become transaction_id, out_trade_no,
 * out_refund_no and refund_id, and null ones are left out, so the map holds only the identifiers
 * that were set.
 */
package com.github.lanveria.wxpay.model;

/**
 * 退款查询请求
 *
 */
public class RefundQueryRequest {

    private String transactionId;
    private String outTradeNo;
    private String outRefundNo;
    private String refundId;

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

    public String getOutRefundNo() {
        return outRefundNo;
    }

    public void setOutRefundNo(String outRefundNo) {
        this.outRefundNo = outRefundNo;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }
}
