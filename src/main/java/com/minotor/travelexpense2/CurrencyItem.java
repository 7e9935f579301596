/*
 * Plain mutable holder for one currency list entry: an id, a country name and a currency code,
 * each with a getter and a setter.
 */
package com.minotor.travelexpense2;

public class CurrencyItem {
    /**
     * CurrencyRecyclerViewDialogFragment sets this to the entry's index in its resource arrays and
     * reports it back on selection.
     */
    public int currencyItemId;
    public String countryName;
    public String currencyCode;

    public CurrencyItem(int currencyItemId, String countryName, String currencyCode) {
        this.currencyItemId = currencyItemId;
        this.countryName = countryName;
        this.currencyCode = currencyCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getCurrencyItemId() {
        return currencyItemId;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCurrencyItemId(int currencyItemId) {
        this.currencyItemId = currencyItemId;
    }

    /**
     * Returns only the currency code, so any text built from the object shows just the code.
     */
    public String toString() {
        return currencyCode;
    }
}
