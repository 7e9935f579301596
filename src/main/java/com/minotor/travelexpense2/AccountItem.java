/*
 * Holds one account row, meaning its id, currency code and exchange rate, as read by
 * AccountEditor.loadAccounts.
 */
package com.minotor.travelexpense2;

public class AccountItem {

    public long accountId;
    public String currency;
    /**
     * A boxed Double, so comparing it with == 1 unboxes it.
     */
    public Double exchangerate;

    public AccountItem(long accountId, String currency, Double exchangerate) {
        super();
        this.accountId = accountId;
        this.currency = currency;
        this.exchangerate = exchangerate;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(Double exchangerate) {
        this.exchangerate = exchangerate;
    }

    @Override
    public String toString() {
        // Returns only the currency code, so the string form of an item is its code.
        return currency;
    }
}
