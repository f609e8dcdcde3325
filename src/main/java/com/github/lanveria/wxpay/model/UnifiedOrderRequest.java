/*
 * Describes an order to place. objectToMap turns each non-null field into a snake_case parameter,
 * so spbillCreateIp becomes spbill_create_ip and a totalFee of 100 becomes "100". The test sets
 * only body, outTradeNo, totalFee and tradeType.
 */
package com.github.lanveria.wxpay.model;

/**
 * 统一下单请求
 *
 */
public class UnifiedOrderRequest {

    private String body;
    private String outTradeNo;
    private Integer totalFee;
    private String spbillCreateIp;
    private String notifyUrl;
    private String tradeType;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public Integer getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(Integer totalFee) {
        this.totalFee = totalFee;
    }

    public String getSpbillCreateIp() {
        return spbillCreateIp;
    }

    public void setSpbillCreateIp(String spbillCreateIp) {
        this.spbillCreateIp = spbillCreateIp;
    }

    /**
     * The test expects appPay to fill this from wxpay.pay-notify-url when it is left null.
     */
    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
