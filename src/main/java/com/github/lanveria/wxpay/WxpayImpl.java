/*
 * Calls the merchant pay API over HTTPS by sending signed XML and returning the parsed XML reply
 * as a map. Each typed request is turned into a map by WxpayUtils.objectToMap and handed to its
 * map overload. That overload fills notify_url where needed, lets fillRequestParameters add appid,
 * mch_id, a nonce, sign_type and the signature, then posts through post or, for refunds,
 * postWithCert. Maps and request objects passed in are modified in place. The only state that
 * changes after construction is the certificate cache, which certStream() fills under the object
 * lock on the first refund.
 */
package com.github.lanveria.wxpay;

import com.github.lanveria.wxpay.constants.SignType;
import com.github.lanveria.wxpay.exception.WxpayException;
import com.github.lanveria.wxpay.model.CloseOrderRequest;
import com.github.lanveria.wxpay.model.OrderQueryRequest;
import com.github.lanveria.wxpay.model.RefundQueryRequest;
import com.github.lanveria.wxpay.model.RefundRequest;
import com.github.lanveria.wxpay.model.UnifiedOrderRequest;
import com.github.lanveria.wxpay.utils.WxpayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 微信支付实现
 *
 */
public class WxpayImpl implements Wxpay {

    private String appId;
    private String mchId;
    private String key;
    private InputStream certStream;
    private byte[] certBytes;
    private SignType signType;
    private String payNotifyUrl;
    private String refundNotifyUrl;

    /**
     * Stores the settings as given without checking them, so a null signType only shows up at the
     * first request, when the switch in fillRequestParameters throws.
     */
    public WxpayImpl(String appId, String mchId, String key, InputStream certStream, SignType signType,
                     String payNotifyUrl, String refundNotifyUrl) {
        this.appId = appId;
        this.mchId = mchId;
        this.key = key;
        this.certStream = certStream;
        this.signType = signType;
        this.payNotifyUrl = payNotifyUrl;
        this.refundNotifyUrl = refundNotifyUrl;
    }

    /**
     * Places the order, then builds what an app client needs to start payment. appid and prepayid
     * come from the order reply, and partnerid is the reply's mch_id. A fixed package value, a
     * fresh nonce and a timestamp are added, all signed with the merchant key. A WxpayException
     * from unifiedOrder passes through untouched.
     */
    @Override
    public Map<String, String> appPay(UnifiedOrderRequest unifiedOrderRequest) throws WxpayException {
        try {
            String notifyUrl = unifiedOrderRequest.getNotifyUrl();
            if (notifyUrl == null) {
                unifiedOrderRequest.setNotifyUrl(payNotifyUrl);
            }
            // The client IP defaults to the address InetAddress.getLocalHost() resolves for this
            // machine; this is the only step that can raise UnknownHostException.
            String spbillCreateIp = unifiedOrderRequest.getSpbillCreateIp();
            if (spbillCreateIp == null) {
                unifiedOrderRequest.setSpbillCreateIp(InetAddress.getLocalHost().getHostAddress());
            }
            Map<String, String> requestData = WxpayUtils.objectToMap(unifiedOrderRequest);
            Map<String, String> responseMap = unifiedOrder(requestData);
            Map<String, String> responseData = new HashMap<>(7);
            responseData.put("appid", responseMap.get("appid"));
            responseData.put("partnerid", responseMap.get("mch_id"));
            responseData.put("prepayid", responseMap.get("prepay_id"));
            responseData.put("package", "Sign=WXPay");
            responseData.put("noncestr", WxpayUtils.nonceStr());
            // Whole seconds: 1700000000123 ms divides to 1700000000, and the concatenation turns
            // it into a string.
            responseData.put("timestamp", System.currentTimeMillis() / 1000 + "");
            // The signature is computed before sign is added, so it covers exactly the six entries
            // above.
            responseData.put("sign", WxpayUtils.generateSignature(responseData, key, signType));
            return responseData;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new WxpayException(e.getMessage());
        }
    }

    @Override
    public Map<String, String> unifiedOrder(UnifiedOrderRequest unifiedOrderRequest) throws WxpayException {
        String notifyUrl = unifiedOrderRequest.getNotifyUrl();
        if (notifyUrl == null) {
            unifiedOrderRequest.setNotifyUrl(payNotifyUrl);
        }
        Map<String, String> requestData = WxpayUtils.objectToMap(unifiedOrderRequest);
        return unifiedOrder(requestData);
    }

    @Override
    public Map<String, String> unifiedOrder(Map<String, String> requestData) throws WxpayException {
        // computeIfAbsent also replaces a notify_url mapped to null, so a null from the converted
        // object still gets the configured URL.
        requestData.computeIfAbsent("notify_url", k -> payNotifyUrl);
        // Must be the last change before posting, because the signature only covers what is
        // already in the map.
        fillRequestParameters(requestData);
        String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
        return post(url, requestData);
    }

    @Override
    public Map<String, String> orderQuery(OrderQueryRequest orderQueryRequest) throws WxpayException {
        Map<String, String> requestData = WxpayUtils.objectToMap(orderQueryRequest);
        return orderQuery(requestData);
    }

    @Override
    public Map<String, String> orderQuery(Map<String, String> requestData) throws WxpayException {
        fillRequestParameters(requestData);
        String url = "https://api.mch.weixin.qq.com/pay/orderquery";
        return post(url, requestData);
    }

    @Override
    public Map<String, String> closeOrder(CloseOrderRequest closeOrderRequest) throws WxpayException {
        Map<String, String> requestData = WxpayUtils.objectToMap(closeOrderRequest);
        return closeOrder(requestData);
    }

    @Override
    public Map<String, String> closeOrder(Map<String, String> requestData) throws WxpayException {
        fillRequestParameters(requestData);
        String url = "https://api.mch.weixin.qq.com/pay/closeorder";
        return post(url, requestData);
    }

    @Override
    public Map<String, String> refund(RefundRequest refundRequest) throws WxpayException {
        String notifyUrl = refundRequest.getNotifyUrl();
        if (notifyUrl == null) {
            refundRequest.setNotifyUrl(refundNotifyUrl);
        }
        Map<String, String> requestData = WxpayUtils.objectToMap(refundRequest);
        return refund(requestData);
    }

    @Override
    public Map<String, String> refund(Map<String, String> requestData) throws WxpayException {
        // Refunds fall back to refundNotifyUrl, not payNotifyUrl.
        requestData.computeIfAbsent("notify_url", k -> refundNotifyUrl);
        fillRequestParameters(requestData);
        String url = "https://api.mch.weixin.qq.com/secapi/pay/refund";
        // The refund endpoint requires the merchant client certificate, hence postWithCert instead
        // of post.
        return postWithCert(url, requestData);
    }

    @Override
    public Map<String, String> refundQuery(RefundQueryRequest refundQueryRequest) throws WxpayException {
        Map<String, String> requestData = WxpayUtils.objectToMap(refundQueryRequest);
        return refundQuery(requestData);
    }

    @Override
    public Map<String, String> refundQuery(Map<String, String> requestData) throws WxpayException {
        fillRequestParameters(requestData);
        String url = "https://api.mch.weixin.qq.com/pay/refundquery";
        return post(url, requestData);
    }

    @Override
    public boolean validateSignature(Map<String, String> responseData) {
        return WxpayUtils.isSignatureValid(responseData, key, signType);
    }
    
    // 填充微信支付必须的参数
    private void fillRequestParameters(Map<String, String> requestData) {
        // Overwrites any appid or mch_id the caller supplied, so each request goes out under the
        // configured merchant.
        requestData.put("appid", appId);
        requestData.put("mch_id", mchId);
        requestData.put("nonce_str", WxpayUtils.nonceStr());
        // sign_type must name the same algorithm passed to generateSignature below: MD5 becomes
        // "MD5" and HMAC_SHA256 becomes "HMAC-SHA256". Any other constant throws before anything
        // is sent.
        switch (signType) {
            case MD5:
                requestData.put("sign_type", "MD5");
                break;
            case HMAC_SHA256:
                requestData.put("sign_type", "HMAC-SHA256");
                break;
            default:
                throw new RuntimeException("Sign type is valid");
        }
        // Signed only after appid, mch_id, nonce_str and sign_type are in place, so all of them
        // are covered.
        requestData.put("sign", WxpayUtils.generateSignature(requestData, key, signType));
    }

    // https post
    private Map<String, String> post(String url, Map<String, String> requestData) throws WxpayException {
        try {
            // A new client is built for each call; nothing is shared between requests.
            OkHttpClient okHttpClient = new OkHttpClient();
            String xmlStr = WxpayUtils.mapToXml(requestData);
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml"), xmlStr);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            // The response is closed here because its body will not be read on this path.
            if (!response.isSuccessful()) {
                response.close();
                throw new WxpayException("HTTP response code is fail.");
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new WxpayException("HTTP response body is empty.");
            }
            // string() reads the whole body as text and releases the response; the XML is then
            // flattened into a map.
            Map<String, String> responseMap = WxpayUtils.xmlToMap(responseBody.string());
            // Two failure levels are checked in order: return_code FAIL raises return_msg, then
            // result_code FAIL raises err_code_des. A reply lacking either key is returned as is.
            if ("FAIL".equals(responseMap.get("return_code"))) {
                throw new WxpayException(responseMap.get("return_msg"));
            }
            if ("FAIL".equals(responseMap.get("result_code"))) {
                throw new WxpayException(responseMap.get("err_code_des"));
            }
            return responseMap;
        } catch (IOException e) {
            e.printStackTrace();
            throw new WxpayException(e.getMessage());
        }
    }

    // https post with cert
    private Map<String, String> postWithCert(String url, Map<String, String> requestData) throws WxpayException {
        try {
            // The merchant id serves as the PKCS12 password, both for loading the store and for
            // reading its private key.
            char[] password = mchId.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Every refund loads the certificate afresh from the bytes read once from the stream.
            keyStore.load(certStream(), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only key managers are supplied; passing null for trust managers leaves server
            // verification to the platform default.
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store. Its first
            // manager goes to OkHttp together with the socket factory.
            tmf.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            // This client presents the merchant certificate in the TLS handshake; everything from
            // here on matches post.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().sslSocketFactory(sslSocketFactory, trustManager).build();
            String xmlStr = WxpayUtils.mapToXml(requestData);
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml"), xmlStr);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new WxpayException("HTTP response code is fail.");
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new WxpayException("HTTP response body is empty.");
            }
            Map<String, String> responseMap = WxpayUtils.xmlToMap(responseBody.string());
            if ("FAIL".equals(responseMap.get("return_code"))) {
                throw new WxpayException(responseMap.get("return_msg"));
            }
            if ("FAIL".equals(responseMap.get("result_code"))) {
                throw new WxpayException(responseMap.get("err_code_des"));
            }
            return responseMap;
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            e.printStackTrace();
            throw new WxpayException(e.getMessage());
        }
    }

    // 证书流只能读一次，首次读出后保留其内容；没有证书时为null
    private synchronized InputStream certStream() throws IOException {
        // Null certBytes with a non-null stream means nothing has been read yet. Because the
        // method is synchronized, two concurrent first refunds cannot both read the stream.
        if (certBytes == null && certStream != null) {
            certBytes = certStream.readAllBytes();
        }
        // Each caller gets its own ByteArrayInputStream over the shared bytes, so every load
        // starts at position zero. A null return makes KeyStore.load create an empty store.
        return certBytes == null ? null : new ByteArrayInputStream(certBytes);
    }

}
