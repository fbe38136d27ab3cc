/*
 * Serializable data holder with an int status and a HashMap from string keys to NotifyValueBean
 * entries, each carrying a canConsume flag; it has plain getters and setters and no logic.
 */
package com.calvidor.pay.http;

import java.io.Serializable;
import java.util.HashMap;

public class NotifyPayBean implements Serializable {

    private int status;
    private HashMap<String, NotifyValueBean> consumePurchaseTokens;

    public HashMap<String, NotifyValueBean> getConsumePurchaseTokens() {
        return consumePurchaseTokens;
    }

    public int getStatus() {
        return status;
    }

    public void setConsumePurchaseTokens(HashMap<String, NotifyValueBean> consumePurchaseTokens) {
        this.consumePurchaseTokens = consumePurchaseTokens;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
