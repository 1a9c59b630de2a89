/*
 * Posts a cart request to the server's SaveProductInCart method and tells the listener whether it
 * worked.
 */
package com.solrovia.eranzadok.network;

import android.content.Context;

import org.json.JSONObject;

public class SaveProductInCartTask extends ServerTask {
    public interface OnSaveProductInCartListner {
        void OnSaveProductInCart(boolean success);
    }

    private final OnSaveProductInCartListner mListener;

    public SaveProductInCartTask(Context context, JSONObject request, boolean showProgress, OnSaveProductInCartListner listener) {
        super(context, "SaveProductInCart", request, showProgress);
        mListener = listener;
    }

    @Override
    protected void onResponse(JSONObject response) {
        // True only when a reply arrived and holds "success": true; a failed request or a missing
        // key gives false.
        mListener.OnSaveProductInCart(response != null && response.optBoolean("success"));
    }
}
