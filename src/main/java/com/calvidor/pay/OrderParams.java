package com.calvidor.pay;

/**
 * One order as the checkout screen hands it to ManPay: the Play SKU, the app server's notify URL,
 * the caller's extra payload and the obfuscated billing ids taken from it.
 */
public class OrderParams {
    private String sku;
    private String notifyUrl;
    private String extra;
    private String accountId;
    private String profileId;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
