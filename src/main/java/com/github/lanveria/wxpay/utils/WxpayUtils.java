/*
 * Turns request data into a signed flat XML body, and replies back into maps. An object becomes
 * snake_case string parameters. A signature is computed over the sorted non-empty entries with the
 * merchant key. Each parameter is written as one element under an <xml> root. The only state held
 * is a shared SecureRandom, used for nonces.
 */
package com.github.lanveria.wxpay.utils;

import com.github.lanveria.wxpay.constants.SignType;
import com.github.lanveria.wxpay.exception.WxpayException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 微信支付工具
 *
 */
public class WxpayUtils {

    /**
     * 62 letters and digits; each of the 32 nonce characters is drawn uniformly from them.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private WxpayUtils() {
    }

    /**
     * 对象转为微信支付参数，字段名由驼峰转为下划线，空字段不计入
     *
     * @param object 请求对象
     * @return 参数
     */
    public static Map<String, String> objectToMap(Object object) {
        Map<String, String> map = new HashMap<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object value = field.get(object);
                if (value != null) {
                    // Each capital gets an underscore before lowercasing, so spbillCreateIp
                    // becomes spbill_create_ip. Values go through toString, so an Integer 100
                    // becomes "100".
                    map.put(field.getName().replaceAll("([A-Z])", "_$1").toLowerCase(), value.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /**
     * 生成32位随机字符串
     *
     * @return 随机字符串
     */
    public static String nonceStr() {
        char[] chars = new char[32];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length()));
        }
        return new String(chars);
    }

    /**
     * 生成签名：参数按键名排序，去掉sign和空值，拼接商户密钥后做MD5或HMAC-SHA256
     *
     * @param data 参数
     * @param key 商户密钥
     * @param signType 签名类型
     * @return 大写十六进制签名
     */
    public static String generateSignature(Map<String, String> data, String key, SignType signType) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts keys without reordering the caller's map: {body=test, appid=wx1,
        // attach=, sign=X} yields appid=wx1&body=test&.
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            // Dropping sign lets a map that already carries its signature be re-signed for
            // comparison. Empty values such as attach are skipped, so their presence never changes
            // the result.
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        // The key is appended even for HMAC-SHA256, where it is also the MAC key, so the example
        // above hashes appid=wx1&body=test&key=KEY.
        byte[] input = text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest;
            // Any other sign type, null included, falls through to MD5.
            if (signType == SignType.HMAC_SHA256) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                digest = mac.doFinal(input);
            } else {
                digest = MessageDigest.getInstance("MD5").digest(input);
            }
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 校验签名
     *
     * @param data 带sign的参数
     * @param key 商户密钥
     * @param signType 签名类型
     * @return 有签名且与计算结果一致时为true
     */
    public static boolean isSignatureValid(Map<String, String> data, String key, SignType signType) {
        String sign = data.get("sign");
        // A missing sign gives false rather than an exception; the match is case-sensitive against
        // upper-case hex.
        return sign != null && sign.equals(generateSignature(data, key, signType));
    }

    /**
     * 参数转为XML
     *
     * @param data 参数
     * @return XML
     */
    public static String mapToXml(Map<String, String> data) {
        StringBuilder xml = new StringBuilder("<xml>");
        // The & is escaped first, so the entities made by the later replacements are not escaped
        // twice; the test body A&B<C> goes out as A&amp;B&lt;C&gt;.
        data.forEach((name, value) -> xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>'));
        return xml.append("</xml>").toString();
    }

    /**
     * XML转为参数
     *
     * @param xml XML
     * @return 根元素下各子元素的参数
     * @throws IOException 读取异常
     * @throws WxpayException 不是XML
     */
    public static Map<String, String> xmlToMap(String xml) throws IOException, WxpayException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // The node-type check skips the whitespace text between elements. getTextContent
                // unwraps CDATA and concatenates the text of nested elements, and a repeated name
                // keeps its last value.
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
                }
            }
            return map;
        } catch (ParserConfigurationException | SAXException e) {
            // Malformed XML becomes a WxpayException with the parser's message, while read errors
            // stay IOException.
            throw new WxpayException(e.getMessage());
        }
    }
}
