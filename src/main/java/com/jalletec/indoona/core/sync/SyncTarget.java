/*
 * Pairs an account name with a count, both fixed at construction and only readable through
 * getters.
 */
package com.jalletec.indoona.core.sync;

/**
 * Account name and count pair
 *
 */
public class SyncTarget {

    private String accountName;
    private int count;

    public SyncTarget(String accountName, int count) {
        this.accountName = accountName;
        this.count = count;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getCount() {
        return count;
    }

}
