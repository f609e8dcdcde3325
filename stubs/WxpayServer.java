/*
 * 微信支付服务端替身: a stand-in for WeChat Pay's merchant API, not WeChat Pay. From the project root:
 * java stubs/WxpayServer.java PORT MERCHANT_KEY. An HTTPS proxy on 127.0.0.1 that serves TLS as
 * api.mch.weixin.qq.com (stubs/server.p12, which also trusts the merchant certificate; clients trust
 * stubs/truststore.p12, password changeit). Orders stay NOTPAY: no payment is simulated.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class WxpayServer {

    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    private static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, String>>> REFUNDS = new ConcurrentHashMap<>();
    private static String merchantKey;
    private static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        merchantKey = args[1];
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance(new File("stubs/server.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        tls = context.getSocketFactory();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("WxpayServer: HTTPS proxy on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket plain) {
        try (plain) {
            InputStream in = plain.getInputStream();
            boolean connect = readLine(in).startsWith("CONNECT ");
            readHeaders(in);
            if (!connect) {
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            SSLSocket socket = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), true);
            socket.setUseClientMode(false);
            socket.setWantClientAuth(true);
            in = socket.getInputStream();
            String path = readLine(in).split(" ")[1];
            Map<String, String> request = parse(new String(in.readNBytes(readHeaders(in)), UTF_8));
            byte[] reply = toXml(answer(path, request, socket.getSession())).getBytes(UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(reply);
            socket.close();
        } catch (Exception e) {
            System.out.println("WxpayServer: " + e);
        }
    }

    private static Map<String, String> answer(String path, Map<String, String> request, SSLSession session) throws Exception {
        String signType = request.getOrDefault("sign_type", "MD5");
        if (!sign(request, signType).equals(request.get("sign"))) {
            return Map.of("return_code", "FAIL", "return_msg", "签名错误");
        }
        try {
            if (path.equals("/secapi/pay/refund")) {
                session.getPeerCertificates();
            }
        } catch (SSLPeerUnverifiedException e) {
            return Map.of("return_code", "FAIL", "return_msg", "证书错误：请求未带商户证书");
        }
        Map<String, String> answer = new TreeMap<>(Map.of("return_code", "SUCCESS", "return_msg", "OK",
                "nonce_str", UUID.randomUUID().toString().replace("-", ""), "result_code", "SUCCESS"));
        try {
            answer.put("appid", field(request, "appid"));
            answer.put("mch_id", field(request, "mch_id"));
            Map<String, String> order = path.equals("/pay/unifiedorder") ? new TreeMap<>() : order(request);
            switch (path) {
                case "/pay/unifiedorder":
                    // Only these five fields are required here. WeChat Pay also requires nonce_str
                    // and spbill_create_ip, which this stub never checks.
                    for (String name : new String[] {"out_trade_no", "total_fee", "body", "trade_type", "notify_url"}) {
                        order.put(name, field(request, name));
                    }
                    order.put("trade_state", "NOTPAY");
                    ORDERS.put(order.get("out_trade_no"), order);
                    answer.put("trade_type", order.get("trade_type"));
                    answer.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
                    break;
                case "/pay/orderquery":
                    for (String name : new String[] {"out_trade_no", "total_fee", "trade_state"}) {
                        answer.put(name, order.get(name));
                    }
                    break;
                case "/pay/closeorder":
                    order.put("trade_state", "CLOSED");
                    break;
                case "/secapi/pay/refund":
                    // Any refund_fee is recorded without comparing it to total_fee or to earlier
                    // refunds, and a repeated out_refund_no is stored as a new refund. WeChat Pay
                    // rejects a refund beyond the paid amount and treats a repeated refund number
                    // as the same refund.
                    Map<String, String> refund = new TreeMap<>(Map.of("refund_id", "50" + System.nanoTime(),
                            "out_refund_no", field(request, "out_refund_no"), "refund_fee", field(request, "refund_fee")));
                    REFUNDS.computeIfAbsent(order.get("out_trade_no"), k -> new ArrayList<>()).add(refund);
                    answer.putAll(refund);
                    break;
                case "/pay/refundquery":
                    List<Map<String, String>> refunds = REFUNDS.getOrDefault(order.get("out_trade_no"), List.of());
                    answer.put("refund_count", String.valueOf(refunds.size()));
                    for (int i = 0; i < refunds.size(); i++) {
                        for (String name : refunds.get(i).keySet()) {
                            answer.put(name + "_" + i, refunds.get(i).get(name));
                        }
                        // Every refund reports SUCCESS at once, whereas WeChat Pay can also report
                        // PROCESSING while a refund is under way.
                        answer.put("refund_status_" + i, "SUCCESS");
                    }
                    break;
                default:
                    throw new IllegalStateException("NOT_FOUND 无此接口" + path);
            }
        } catch (IllegalStateException e) {
            String[] error = e.getMessage().split(" ", 2);
            answer.put("result_code", "FAIL");
            answer.put("err_code", error[0]);
            answer.put("err_code_des", error[1]);
        }
        answer.put("sign", sign(answer, signType));
        return answer;
    }

    private static Map<String, String> order(Map<String, String> request) {
        // Orders are found by out_trade_no alone, so a request naming the order only by
        // transaction_id gets PARAM_ERROR here. WeChat Pay's order query and refund accept
        // transaction_id instead.
        Map<String, String> order = ORDERS.get(field(request, "out_trade_no"));
        if (order == null) {
            throw new IllegalStateException("ORDERNOTEXIST 订单不存在");
        }
        return order;
    }

    private static String field(Map<String, String> request, String name) {
        String value = request.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("PARAM_ERROR 缺少参数" + name);
        }
        return value;
    }

    private static String sign(Map<String, String> data, String signType) throws Exception {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(data).forEach((name, value) -> {
            if (!name.equals("sign") && !value.isEmpty()) {
                text.append(name).append('=').append(value).append('&');
            }
        });
        byte[] bytes = (text + "key=" + merchantKey).getBytes(UTF_8);
        if ("HMAC-SHA256".equals(signType)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(merchantKey.getBytes(UTF_8), "HmacSHA256"));
            return HexFormat.of().withUpperCase().formatHex(mac.doFinal(bytes));
        }
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static Map<String, String> parse(String xml) {
        Map<String, String> data = new TreeMap<>();
        Matcher matcher = FIELD.matcher(xml);
        while (matcher.find()) {
            data.put(matcher.group(1), matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return data;
    }

    private static String toXml(Map<String, String> data) {
        StringBuilder xml = new StringBuilder("<xml>");
        data.forEach((name, value) -> xml.append('<').append(name).append("><![CDATA[").append(value)
                .append("]]></").append(name).append('>'));
        return xml.append("</xml>").toString();
    }

    // Returns the Content-Length
    private static int readHeaders(InputStream in) throws IOException {
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return length;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(UTF_8);
    }
}
