package com.solrovia.eranzadok.entity;

/**
 * Holds an option id together with its price from the properties reply.
 */
public class OptionPriceInfo {
    public long id;
    public double price;

    public OptionPriceInfo(long id, double price) {
        this.id = id;
        this.price = price;
    }
}
