/*
 * Envelope that ManCallbackListener parses from each raw reply. A non-null errorResponse makes
 * parsing end in an HttpException; otherwise response holds the payload as a JSON string, which is
 * parsed a second time into the callback's type.
 */
package com.calvidor.pay.http;

import java.io.Serializable;

public class ManResult implements Serializable {
    
    private static final long serialVersionUID = 1986656434097825313L;
    
    private ManErrorResponse errorResponse;
    
    private String response;
    
    public ManErrorResponse getErrorResponse() {
        return errorResponse;
    }
    
    public String getResponse() {
        return response;
    }
    
    public void setErrorResponse(ManErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }
    
    public void setResponse(String response) {
        this.response = response;
    }
    
    @Override
    public String toString() {
        return "MHRResult{" + "response='" + response + '\'' + ", errorResponse=" + errorResponse + '}';
    }
}
