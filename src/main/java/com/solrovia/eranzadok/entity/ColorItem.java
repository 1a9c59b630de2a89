/*
 * Holds the colour name that GetPropertiesTask reads from a reply.
 */
package com.solrovia.eranzadok.entity;

public class ColorItem {
    public String name;

    public ColorItem(String name) {
        this.name = name;
    }
}
