/*
 * Needs the wxpay.* settings from the application's own configuration. Object forms are used to
 * place the order and to refund. Queries and closing use fresh mutable maps, since the test shows
 * the bean adding fields to a map it receives.
 */
package com.github.lanveria.wxpay.example;

import com.github.lanveria.wxpay.EnableWxpay;
import com.github.lanveria.wxpay.Wxpay;
import com.github.lanveria.wxpay.exception.WxpayException;
import com.github.lanveria.wxpay.model.RefundRequest;
import com.github.lanveria.wxpay.model.UnifiedOrderRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 微信支付示例：APP下单、查询订单、退款、查询退款、关闭订单，并校验应答签名
 *
 */
@SpringBootApplication
@EnableWxpay
public class WxpayExample {

    public static void main(String[] args) throws WxpayException {
        Wxpay wxpay = SpringApplication.run(WxpayExample.class, args).getBean(Wxpay.class);
        // Milliseconds keep the order number new on each run; the refund number appends -1 to it.
        String outTradeNo = "example" + System.currentTimeMillis();
        UnifiedOrderRequest order = new UnifiedOrderRequest();
        order.setBody("example");
        order.setOutTradeNo(outTradeNo);
        order.setTotalFee(100);
        order.setTradeType("APP");
        System.out.println("appPay: " + wxpay.appPay(order));
        Map<String, String> queried = wxpay.orderQuery(new HashMap<>(Map.of("out_trade_no", outTradeNo)));
        System.out.println("orderQuery: " + queried);
        RefundRequest refund = new RefundRequest();
        refund.setOutTradeNo(outTradeNo);
        refund.setOutRefundNo(outTradeNo + "-1");
        refund.setTotalFee(100);
        // A full refund of the 100 placed.
        refund.setRefundFee(100);
        System.out.println("refund: " + wxpay.refund(refund));
        System.out.println("refundQuery: " + wxpay.refundQuery(new HashMap<>(Map.of("out_trade_no", outTradeNo))));
        System.out.println("closeOrder: " + wxpay.closeOrder(new HashMap<>(Map.of("out_trade_no", outTradeNo))));
        System.out.println("orderQuery after close: " + wxpay.orderQuery(new HashMap<>(Map.of("out_trade_no", outTradeNo))));
        // The answer saved before the refund and close is checked last; its signature covers the
        // fields as they were then.
        System.out.println("validateSignature of the first orderQuery answer: " + wxpay.validateSignature(queried));
    }
}
