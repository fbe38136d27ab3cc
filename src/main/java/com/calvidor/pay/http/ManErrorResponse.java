/*
 * Holds the error part of the server envelope: an int code, a message and a subCode.
 * ManCallbackListener turns these into an HttpException and reads subCode only to detect the
 * invalid-key case.
 */
package com.calvidor.pay.http;

import java.io.Serializable;

public class ManErrorResponse implements Serializable {
    
    private static final long serialVersionUID = -8624502172436109711L;
    
    private int code;
    
    private String message;
    
    private String subCode;
    
    public int getCode() {
        return code;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getSubCode() {
        return subCode;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }
}
