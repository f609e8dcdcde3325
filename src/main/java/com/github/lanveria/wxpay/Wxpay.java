package com.github.lanveria.wxpay;

import com.github.lanveria.wxpay.exception.WxpayException;
import com.github.lanveria.wxpay.model.CloseOrderRequest;
import com.github.lanveria.wxpay.model.OrderQueryRequest;
import com.github.lanveria.wxpay.model.RefundQueryRequest;
import com.github.lanveria.wxpay.model.RefundRequest;
import com.github.lanveria.wxpay.model.UnifiedOrderRequest;

import java.util.Map;

/**
 * 微信支付接口
 *
 */
public interface Wxpay {

    /**
     * APP支付下单
     *
     * @param unifiedOrderRequest 统一下单请求
     * @return 统一下单响应
     * @throws WxpayException 统一下单异常
     */
    Map<String, String> appPay(UnifiedOrderRequest unifiedOrderRequest) throws WxpayException;

    /**
     * 统一下单
     *
     * @param unifiedOrderRequest 统一下单请求
     * @return 统一下单响应
     * @throws WxpayException 统一下单异常
     */
    Map<String, String> unifiedOrder(UnifiedOrderRequest unifiedOrderRequest) throws WxpayException;

    /**
     * 统一下单
     *
     * @param requestData 统一下单请求
     * @return 统一下单响应
     * @throws WxpayException 统一下单异常
     */
    Map<String, String> unifiedOrder(Map<String, String> requestData) throws WxpayException;

    /**
     * 查询订单
     *
     * @param orderQueryRequest 订单查询请求
     * @return 订单查询响应
     * @throws WxpayException 订单查询异常
     */
    Map<String, String> orderQuery(OrderQueryRequest orderQueryRequest) throws WxpayException;

    /**
     * 查询订单
     *
     * @param requestData 订单查询请求
     * @return 订单查询响应
     * @throws WxpayException 订单查询异常
     */
    Map<String, String> orderQuery(Map<String, String> requestData) throws WxpayException;

    /**
     * 关闭订单
     *
     * @param closeOrderRequest 关闭订单请求
     * @return 关闭订单响应
     * @throws WxpayException 关闭订单异常
     */
    Map<String, String> closeOrder(CloseOrderRequest closeOrderRequest) throws WxpayException;

    /**
     * 关闭订单
     *
     * @param requestData 关闭订单请求
     * @return 关闭订单响应
     * @throws WxpayException 关闭订单异常
     */
    Map<String, String> closeOrder(Map<String, String> requestData) throws WxpayException;

    /**
     * 申请退款
     *
     * @param refundRequest 退款请求
     * @return 退款响应
     * @throws WxpayException 退款异常
     */
    Map<String, String> refund(RefundRequest refundRequest) throws WxpayException;

    /**
     * 申请退款
     *
     * @param requestData 退款请求
     * @return 退款响应
     * @throws WxpayException 退款异常
     */
    Map<String, String> refund(Map<String, String> requestData) throws WxpayException;

    /**
     * 查询退款
     *
     * @param refundQueryRequest 退款查询请求
     * @return 退款查询响应
     * @throws WxpayException 退款查询异常
     */
    Map<String, String> refundQuery(RefundQueryRequest refundQueryRequest) throws WxpayException;

    /**
     * 查询退款
     *
     * @param requestData 退款查询请求
     * @return 退款查询响应
     * @throws WxpayException 退款查询异常
     */
    Map<String, String> refundQuery(Map<String, String> requestData) throws WxpayException;
    
    /**
     * 校验微信返回数据签名
     *
     * @param responseData 微信返回数据
     * @return true if signature is valid
     */
    boolean validateSignature(Map<String, String> responseData);
}
