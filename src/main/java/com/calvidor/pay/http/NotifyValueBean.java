/*
 * Serializable holder for one canConsume flag, used as the value type of NotifyPayBean's map.
 */
package com.calvidor.pay.http;

import java.io.Serializable;

public class NotifyValueBean implements Serializable {

    private boolean canConsume;

    public boolean isCanConsume() {
        return canConsume;
    }

    public void setCanConsume(boolean canConsume) {
        this.canConsume = canConsume;
    }
}
