/*
 * Shared constants for socket-based UPI verification: request content types, a timeout, error
 * codes paired with messages, socket event names, URL path fragments, and response keys and flags.
 * As interface fields, each is implicitly public, static and final.
 */
package com.payu.socketverification.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface PayUNetworkConstant {
    String HTTP_URLENCODED = "application/x-www-form-urlencoded";
    String DEVICE_ANALYTICS = "DeviceAnalytics";
    int VERIFY_HTTP_TIMEOUT = 120000;
    /**
     * Pairs with SOCKET_NOT_CREATED_MESSAGE, while SOCKET_NULL pairs with SOCKET_NULL_MESSAGE.
     */
    int SOCKET_NOT_CREATED = 1003;
    int SOCKET_NULL = 1004;
    String SOCKET_NOT_CREATED_MESSAGE = "Socket is not created ";
    String SOCKET_NULL_MESSAGE = "Socket is null, please create socket before calling startSocketEvents()";

    @Deprecated
    String PAYMENT_DEFAULT_PARAMS = "payment_default_params";
    String UPI_VERFICATION_EVENT = "upi-verification";
    String UPI_UPDATE_EVENT = "upi-update";
    String UPI_VERIFICATION_RESPONSE_EVENT = "upi-verification-response";

    String VERIFY = "VERIFY";
    String SOCKET_FINISH = "/upi/finish";
    String METHOD_TYPE_POST = "POST";
    String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    String PAYU_ID_KEY = "payuId";
    String RESULT_KEY = "result";
    String FINISH = "FINISH";
    /**
     * Ends with "=", so the payuId value is appended directly, giving "/upi-response?payuId=" plus
     * the id.
     */
    String UPI_RESPONSE_PARAM = "/upi-response?payuId=";
    /**
     * One list instance is shared by all users; its entries are lowercase, so a case-sensitive
     * contains() matches only lowercase statuses.
     */
    List<String> PENDING_STATUS_LIST = new ArrayList<String>(Arrays.asList("pending", "rnf", "no data found"));
    String SOCKET_VERIFY = "/upi/verify";
    String UPI_SOCKET = "upi_socket";
    String FINISH_USING_HTTP = "finish_using_http";
    String SOCKET_CONNECTED = "socket_connected";
    String SOCKET_DISCONNECTED="socket_disconnected";
    String FORCE = "force";
}
