/*
 * Binds the merchant settings under the wxpay prefix, such as wxpay.app-id or wxpay.pay-notify-url
 * in the test, into one mutable bean through Spring Boot's relaxed property names. Only certPath
 * and signType have defaults; the other fields stay null until set. The test expects the Wxpay
 * bean to copy the two notify URLs into requests that leave them unset.
 */
package com.github.lanveria.wxpay;

import com.github.lanveria.wxpay.constants.SignType;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信支付配置
 *
 */
@ConfigurationProperties(prefix = "wxpay")
public class WxpayProperties {

    /** 应用ID */
    private String appId;
    /** 商户号 */
    private String mchId;
    /** 商户密钥 */
    private String key;
    /** 商户证书在类路径上的位置，密码为商户号 */
    private String certPath = "apiclient_cert.p12";
    /** 签名类型 */
    private SignType signType = SignType.MD5;
    /** 支付结果通知地址 */
    private String payNotifyUrl;
    /** 退款结果通知地址 */
    private String refundNotifyUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMchId() {
        return mchId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    /**
     * Spring Boot's lenient enum binding lets wxpay.sign-type=HMAC-SHA256 select HMAC_SHA256,
     * which the test relies on.
     */
    public SignType getSignType() {
        return signType;
    }

    public void setSignType(SignType signType) {
        this.signType = signType;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public String getRefundNotifyUrl() {
        return refundNotifyUrl;
    }

    public void setRefundNotifyUrl(String refundNotifyUrl) {
        this.refundNotifyUrl = refundNotifyUrl;
    }
}
