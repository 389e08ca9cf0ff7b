/*
 * Stand-in for the maker's common library (CodeException): an error with a numeric code, a state
 * message that starts empty, and the code it was converted from.
 */
package com.velrerix.delivery.common.exception;

public class CodeException extends Exception {
    private final int code;
    private String stateMsg = "";
    private int originCode;

    public CodeException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getStateMsg() {
        return stateMsg;
    }

    public void setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
    }

    public int getOriginCode() {
        return originCode;
    }

    public void setOriginCode(int originCode) {
        this.originCode = originCode;
    }
}
