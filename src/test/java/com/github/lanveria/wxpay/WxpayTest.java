/*
 * Starts the stub server once per class as a separate JVM, then points this JVM's HTTPS proxy and
 * trust store at it. Each scenario then runs in a fresh context. The stub signs with the same KEY,
 * so its answers pass validateSignature. It keeps orders and refunds in memory for the whole
 * class, which is why each test makes a new order number. Because RUNNER is immutable, properties
 * added with withPropertyValues apply only to that run.
 */
package com.github.lanveria.wxpay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.github.lanveria.wxpay.exception.WxpayException;
import com.github.lanveria.wxpay.model.OrderQueryRequest;
import com.github.lanveria.wxpay.model.RefundRequest;
import com.github.lanveria.wxpay.model.UnifiedOrderRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * 微信支付测试：各功能经由 @EnableWxpay 的上下文，访问微信支付替身 stubs/WxpayServer.java
 *
 */
class WxpayTest {

    /**
     * Passed to the stub as its merchant key, so both sides sign alike; the wrong-key test breaks
     * that match.
     */
    private static final String KEY = "192006250b4c09247ec02edce69f6a2d";
    private static final ApplicationContextRunner RUNNER = new ApplicationContextRunner()
            .withUserConfiguration(Config.class)
            .withPropertyValues("wxpay.app-id=wxd930ea5d5a258f4f", "wxpay.mch-id=10000100", "wxpay.key=" + KEY,
                    "wxpay.pay-notify-url=https://example.com/pay", "wxpay.refund-notify-url=https://example.com/refund");
    private static Process server;

    @EnableWxpay
    static class Config {
    }

    /**
     * Binding port 0 and closing the socket finds a free port for the stub. Reading its first
     * output line, which contains proxy, blocks until it listens. The stub path is relative, so
     * tests run from the project root.
     */
    @BeforeAll
    static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/WxpayServer.java", String.valueOf(port), KEY).start();
        assertThat(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine()).contains("proxy");
        // These are JVM-wide settings: HTTPS traffic goes through the stub as a CONNECT proxy, and
        // the stub's certificate is trusted through truststore.p12.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", "stubs/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * The body A&B<C> exercises XML escaping in both directions. The nanoTime order number keeps
     * orders from clashing in the stub, which outlives each test.
     */
    private static UnifiedOrderRequest order() {
        UnifiedOrderRequest order = new UnifiedOrderRequest();
        order.setBody("A&B<C>");
        order.setOutTradeNo("T" + System.nanoTime());
        order.setTotalFee(100);
        order.setTradeType("APP");
        return order;
    }

    /**
     * A mutable map is needed because unifiedOrder is shown adding notify_url and sign_type to the
     * map it receives, and a Map.of map rejects such puts.
     */
    private static Map<String, String> byTradeNo(String outTradeNo) {
        return new HashMap<>(Map.of("out_trade_no", outTradeNo));
    }

    /**
     * Refunds 40 of 100 and checks that the bean filled the notify URL from
     * wxpay.refund-notify-url.
     */
    private static Map<String, String> refund(Wxpay wxpay, String outTradeNo, String outRefundNo) throws WxpayException {
        RefundRequest refund = new RefundRequest();
        refund.setOutTradeNo(outTradeNo);
        refund.setOutRefundNo(outRefundNo);
        refund.setTotalFee(100);
        refund.setRefundFee(40);
        Map<String, String> answer = wxpay.refund(refund);
        assertThat(refund.getNotifyUrl()).isEqualTo("https://example.com/refund");
        return answer;
    }

    // The enable job too: sign-type is written as a user writes it, and each binds.
    @Test
    void enabledBeanValidatesSignatureBySignRule() {
        Map<String, String> signs = Map.of("MD5", "9A0A8659F005D6984697E2CA0A9CF3B7",
                "HMAC-SHA256", "6A9AE1657590FD6257D693A078E1C3E4BB6BA4DC30B23E0EE2496E54170DACD6");
        signs.forEach((signType, sign) -> RUNNER.withPropertyValues("wxpay.sign-type=" + signType).run(context -> {
            Wxpay wxpay = context.getBean(Wxpay.class);
            // attach is empty, so signing skips it. Each fixed sign is the expected value for its
            // sign type over these fields with KEY.
            Map<String, String> data = new HashMap<>(Map.of("appid", "wxd930ea5d5a258f4f", "body", "test",
                    "device_info", "1000", "mch_id", "10000100", "nonce_str", "ibuaiVcKdpRxkhJA", "attach", "", "sign", sign));
            assertThat(wxpay.validateSignature(data)).isTrue();
            data.put("body", "test2");
            assertThat(wxpay.validateSignature(data)).isFalse();
            data.put("body", "test");
            // Without sign the check must return false, not throw.
            data.remove("sign");
            assertThat(wxpay.validateSignature(data)).isFalse();
        }));
    }

    @Test
    void appPayReturnsSignedAppParameters() {
        RUNNER.run(context -> {
            Wxpay wxpay = context.getBean(Wxpay.class);
            UnifiedOrderRequest order = order();
            // App-side parameters use keys without underscores, and timestamp is in seconds,
            // checked to be within a minute of now.
            Map<String, String> pay = wxpay.appPay(order);
            assertThat(order.getNotifyUrl()).isEqualTo("https://example.com/pay");
            assertThat(pay).containsEntry("appid", "wxd930ea5d5a258f4f").containsEntry("partnerid", "10000100")
                    .containsEntry("package", "Sign=WXPay").containsKeys("prepayid", "noncestr");
            assertThat(Long.parseLong(pay.get("timestamp"))).isCloseTo(System.currentTimeMillis() / 1000, within(60L));
            assertThat(wxpay.validateSignature(pay)).isTrue();
        });
    }

    @Test
    void unifiedOrderInMapFormWithHmacSha256() {
        RUNNER.withPropertyValues("wxpay.sign-type=HMAC-SHA256").run(context -> {
            Wxpay wxpay = context.getBean(Wxpay.class);
            Map<String, String> request = new HashMap<>(Map.of("body", "test", "out_trade_no", "T" + System.nanoTime(),
                    "total_fee", "100", "spbill_create_ip", "127.0.0.1", "trade_type", "APP"));
            Map<String, String> answer = wxpay.unifiedOrder(request);
            // unifiedOrder writes notify_url and sign_type into the caller's map. The stub reads
            // sign_type to choose HMAC-SHA256, both for checking the request and for signing its
            // answer.
            assertThat(request).containsEntry("notify_url", "https://example.com/pay").containsEntry("sign_type", "HMAC-SHA256");
            assertThat(answer).containsEntry("appid", "wxd930ea5d5a258f4f").containsKey("prepay_id");
            assertThat(wxpay.validateSignature(answer)).isTrue();
        });
    }

    @Test
    void orderQueryThenCloseOrder() {
        RUNNER.run(context -> {
            Wxpay wxpay = context.getBean(Wxpay.class);
            UnifiedOrderRequest order = order();
            wxpay.unifiedOrder(order);
            OrderQueryRequest query = new OrderQueryRequest();
            query.setOutTradeNo(order.getOutTradeNo());
            Map<String, String> answer = wxpay.orderQuery(query);
            // A new order starts as NOTPAY, with its fee echoed back as a string.
            assertThat(answer).containsEntry("trade_state", "NOTPAY").containsEntry("total_fee", "100");
            assertThat(wxpay.validateSignature(answer)).isTrue();
            assertThat(wxpay.closeOrder(byTradeNo(order.getOutTradeNo()))).containsEntry("result_code", "SUCCESS");
            assertThat(wxpay.orderQuery(query)).containsEntry("trade_state", "CLOSED");
        });
    }

    @Test
    void twoRefundsThroughOneBeanThenRefundQuery() {
        RUNNER.run(context -> {
            Wxpay wxpay = context.getBean(Wxpay.class);
            UnifiedOrderRequest order = order();
            wxpay.unifiedOrder(order);
            Map<String, String> first = refund(wxpay, order.getOutTradeNo(), "R1");
            assertThat(first).containsEntry("out_refund_no", "R1").containsEntry("refund_fee", "40").containsKey("refund_id");
            refund(wxpay, order.getOutTradeNo(), "R2");
            // Refunds are listed in the order they were recorded, with _0 and _1 suffixes, and
            // refund_id_0 must equal the id returned by the first refund.
            assertThat(wxpay.refundQuery(byTradeNo(order.getOutTradeNo()))).containsEntry("refund_count", "2").containsEntry("out_refund_no_0", "R1")
                    .containsEntry("refund_id_0", first.get("refund_id")).containsEntry("out_refund_no_1", "R2");
        });
    }

    @Test
    void failuresEndInWxpayException() {
        // With key=wrong the signatures no longer match the stub's KEY, and the test expects the
        // stub's return_msg 签名错误 as the exception message.
        RUNNER.withPropertyValues("wxpay.key=wrong").run(context -> assertThatThrownBy(
                () -> context.getBean(Wxpay.class).unifiedOrder(order())).isInstanceOf(WxpayException.class).hasMessage("签名错误"));
        // An unknown order must surface as the err_code_des 订单不存在.
        RUNNER.run(context -> assertThatThrownBy(() -> context.getBean(Wxpay.class).orderQuery(byTradeNo("unknown")))
                .isInstanceOf(WxpayException.class).hasMessage("订单不存在"));
        // A missing certificate file must make the refund fail with a message containing 证书; order
        // T1 is never created.
        RUNNER.withPropertyValues("wxpay.cert-path=missing.p12").run(context -> assertThatThrownBy(
                () -> refund(context.getBean(Wxpay.class), "T1", "R1")).isInstanceOf(WxpayException.class).hasMessageContaining("证书"));
    }
}
