/*
 * Holds the texts the screens show and the title colour; WZApplication keeps one shared instance
 * that all screens read.
 */
package com.solrovia.eranzadok.entity;

import android.graphics.Color;

/** The shop's texts and title colour, with English defaults. */
public class PhotographerInfo {
    public String language = "en";
    public String txtSelected = "Selected";
    public String txtAll = "All";
    public String txtAddToCart = "Add to cart";
    public String txtShoppingCart = "Shopping cart";
    /**
     * The gallery fills in the bounds, giving for example "Select from 1 up to 3 images".
     */
    public String txtselectUpFrom = "Select from {min} up to {max} images";
    public int titleFontColor = Color.WHITE;

    /**
     * Only an exact "en" counts; a null or other language gives false.
     */
    public boolean isEnglishVersion() {
        return "en".equals(language);
    }
}
