package com.github.lanveria.wxpay.model;

/**
 * 退款查询请求
 *
 */
public class RefundQueryRequest {

    /** 微信订单号 */
    private String transactionId;
    /** 商户订单号 */
    private String outTradeNo;
    /** 商户退款单号 */
    private String outRefundNo;
    /** 微信退款单号 */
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
