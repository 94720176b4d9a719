/*
 * Defines the unchecked exception for Renren API failures. Alongside the message it carries an
 * integer error code and the raw response text. Negative constants name local failure kinds, and a
 * static helper replaces selected codes with fixed user-facing text.
 */
package com.fenrilin.api.renren.connect.exception;

/**
 * 
 * An exception class for Renren API, could hold Renren API return code, and
 * original JSON response string
 * 
 */
public class RenrenError extends RuntimeException {

    /**
     * The local codes run from -1 down to -10, so none of them can match the positive codes
     * checked in interpretErrorMessage.
     */
    public static final int ERROR_CODE_NULL_PARAMETER = -1;

    public static final int ERROR_CODE_PARAMETER_EXTENDS_LIMIT = -2;

    public static final int ERROR_CODE_ILLEGAL_PARAMETER = -3;

    public static final int ERROR_CODE_TOKEN_ERROR = -4;

    public static final int ERROR_CODE_UNABLE_PARSE_RESPONSE = -5;

    public static final int ERROR_CODE_OPERATION_CANCELLED = -6;

    public static final int ERROR_CODE_AUTH_FAILED = -7;

    public static final int ERROR_CODE_AUTH_CANCELLED = -8;

    public static final int ERROR_CODE_UNKNOWN_ERROR = -9;

    public static final int ERROR_RENREN_INIT_ERROR = -10;
    
    private static final long serialVersionUID = 1L;

    /**
     * Left at 0 by the no-argument and message-only constructors, a value that none of the
     * constants use.
     */
    private int errorCode;

    private String orgResponse;

    public RenrenError() {

    }

    public RenrenError(String errorMessage) {
        super(errorMessage);
    }

    public RenrenError(int errorCode, String errorMessage,
            String orgResponse) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.orgResponse = orgResponse;
    }

    public String getOrgResponse() {
        return orgResponse;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "errorCode:" + errorCode + "\n" + "errorMessage:"
                + getMessage() + "\n" + "orgResponse:" + orgResponse;
    }

    /**
     * Returns the caller's message unchanged unless the code is one of the four listed cases. For
     * example, code 404 with message "x" returns "x". Codes 20102 and 20103 map to the same text,
     * and code 300 yields an empty message.
     */
    public static String interpretErrorMessage(int errorCode, String errorMessage) {
        switch (errorCode) {
            case 20101:
                errorMessage = "请稍后重试";
                break;
            case 20102:
                errorMessage = "暂不支持此格式照片，请重新选择";
                break;
            case 20103:
                errorMessage = "暂不支持此格式照片，请重新选择";
                break;
            case 300:
                errorMessage = "";
                break;
        }
        return errorMessage;
    }
}
