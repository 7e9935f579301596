/*
 * Plain holder for one transaction: its id, date string, amount and description, together with the
 * CategoryItem and AccountItem it belongs to. Each field is public, and every getter and setter
 * reads or writes exactly that field with no checks.
 */
package com.minotor.travelexpense2;

public class TransactionItem {
    public long transactionId;
    public String dated;
    public double amount;
    public String description;
    /**
     * The linked items are stored as given; no id lookup happens here.
     */
    public CategoryItem categoryItem;
    public AccountItem accountItem;

    /**
     * Arguments come in a different order from the fields: id, date, account, category,
     * description, amount.
     */
    public TransactionItem(long transactionId, String dated, AccountItem accountItem,
                           CategoryItem categoryItem, String description, double amount) {
        this.transactionId = transactionId;
        this.dated = dated;
        this.accountItem = accountItem;
        this.categoryItem = categoryItem;
        this.description = description;
        this.amount = amount;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public String getDated() {
        return dated;
    }

    public void setDated(String dated) {
        this.dated = dated;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }

    public AccountItem getAccountItem() {
        return accountItem;
    }

    public void setAccountItem(AccountItem accountItem) {
        this.accountItem = accountItem;
    }
}
