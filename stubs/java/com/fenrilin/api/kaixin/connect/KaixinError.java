// Stand-in for com.kaixin.connect.exception.KaixinError of the Kaixin001 SDK, as bundled by the
// share library under com.fenrilin.api.kaixin.connect: an error reply of the Kaixin API.
package com.fenrilin.api.kaixin.connect;

public class KaixinError extends Throwable {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    private String response;

    public KaixinError(int errorCode, String errorMessage, String response) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.response = response;
    }

    @Override
    public String toString() {
        return "KaixinError [errorCode=" + errorCode + ", message=" + getMessage() + ", response=" + response + "]";
    }
}
