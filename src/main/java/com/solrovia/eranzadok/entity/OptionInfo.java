package com.solrovia.eranzadok.entity;

/**
 * Holds an option's id and name from the product-properties reply.
 */
public class OptionInfo {
    public long id;
    public String name;

    public OptionInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
