/*
 * Registers a single Wxpay bean built from the bound WxpayProperties: the properties arrive
 * through the constructor, and wxpay() copies each setting into a new WxpayImpl.
 */
package com.github.lanveria.wxpay;

import com.github.lanveria.wxpay.constants.SignType;

import java.io.InputStream;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 微信支付自动配置
 *
 */
@Configuration
@EnableConfigurationProperties(WxpayProperties.class)
public class WxpayAutoConfiguration {

    private WxpayProperties wxpayProperties;

    public WxpayAutoConfiguration(WxpayProperties wxpayProperties) {
        this.wxpayProperties = wxpayProperties;
    }

    /**
     * 配置微信支付
     *
     * @return 微信支付
     */
    @Bean
    public Wxpay wxpay() {
        String appId = wxpayProperties.getAppId();
        String mchId = wxpayProperties.getMchId();
        String key = wxpayProperties.getKey();
        String certPath = wxpayProperties.getCertPath();
        // The certificate path is looked up on the classpath rather than the file system. If no
        // resource matches, the stream is null and refunds then load an empty key store.
        InputStream certStream = this.getClass().getClassLoader().getResourceAsStream(certPath);
        SignType signType = wxpayProperties.getSignType();
        String payNotifyUrl = wxpayProperties.getPayNotifyUrl();
        String refundNotifyUrl = wxpayProperties.getRefundNotifyUrl();
        // The stream is read once, at the first refund; every refund then loads the certificate
        // from what was read.
        return new WxpayImpl(appId, mchId, key, certStream, signType, payNotifyUrl, refundNotifyUrl);
    }

}
