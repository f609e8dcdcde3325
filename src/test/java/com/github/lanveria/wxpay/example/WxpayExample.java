package com.github.lanveria.wxpay.example;

import com.github.lanveria.wxpay.EnableWxpay;
import com.github.lanveria.wxpay.Wxpay;
import com.github.lanveria.wxpay.exception.WxpayException;
import com.github.lanveria.wxpay.model.CloseOrderRequest;
import com.github.lanveria.wxpay.model.OrderQueryRequest;
import com.github.lanveria.wxpay.model.RefundQueryRequest;
import com.github.lanveria.wxpay.model.RefundRequest;
import com.github.lanveria.wxpay.model.UnifiedOrderRequest;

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
        String outTradeNo = "example" + System.currentTimeMillis();
        UnifiedOrderRequest order = new UnifiedOrderRequest();
        order.setBody("example");
        order.setOutTradeNo(outTradeNo);
        order.setTotalFee(100);
        order.setTradeType("APP");
        System.out.println("appPay: " + wxpay.appPay(order));
        OrderQueryRequest query = new OrderQueryRequest();
        query.setOutTradeNo(outTradeNo);
        Map<String, String> queried = wxpay.orderQuery(query);
        System.out.println("orderQuery: " + queried);
        RefundRequest refund = new RefundRequest();
        refund.setOutTradeNo(outTradeNo);
        refund.setOutRefundNo(outTradeNo + "-1");
        refund.setTotalFee(100);
        refund.setRefundFee(100);
        System.out.println("refund: " + wxpay.refund(refund));
        RefundQueryRequest refundQuery = new RefundQueryRequest();
        refundQuery.setOutTradeNo(outTradeNo);
        System.out.println("refundQuery: " + wxpay.refundQuery(refundQuery));
        CloseOrderRequest close = new CloseOrderRequest();
        close.setOutTradeNo(outTradeNo);
        System.out.println("closeOrder: " + wxpay.closeOrder(close));
        System.out.println("orderQuery after close: " + wxpay.orderQuery(query).get("trade_state"));
        System.out.println("validateSignature of the first orderQuery answer: " + wxpay.validateSignature(queried));
    }
}
