/*
 * Asks the server's GetProductProperties method about one product and hands the options, option
 * prices, colour and sale price to the listener on the main thread. A failed request, or a reply
 * that lacks any required key, reaches the listener not at all, so a caller waiting for it gets no
 * callback.
 */
package com.solrovia.eranzadok.network;

import android.content.Context;

import com.solrovia.eranzadok.entity.ColorItem;
import com.solrovia.eranzadok.entity.OptionInfo;
import com.solrovia.eranzadok.entity.OptionPriceInfo;
import com.solrovia.eranzadok.utils.MyLog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPropertiesTask extends ServerTask {
    public interface OnGetPropertieslistener {
        void onResponse(ArrayList<OptionInfo> listOption, ArrayList<OptionPriceInfo> listOptionPrice, ColorItem color, double salePrice);
    }

    private final OnGetPropertieslistener mListener;

    public GetPropertiesTask(Context context, long productId, boolean showProgress, OnGetPropertieslistener listener) {
        // The body becomes {"productID":7} for product 7.
        super(context, "GetProductProperties", new JSONObject(Collections.singletonMap("productID", productId)), showProgress);
        mListener = listener;
    }

    @Override
    protected void onResponse(JSONObject response) {
        // A failed request was logged.
        if (response == null)
            return;
        try {
            ArrayList<OptionInfo> listOption = new ArrayList<>();
            // getJSONArray throws when "options" is missing or not an array; the catch below then
            // skips the listener.
            JSONArray jaOptions = response.getJSONArray("options");
            for (int i = 0; i < jaOptions.length(); i++)
                listOption.add(new OptionInfo(jaOptions.getJSONObject(i).getLong("id"), jaOptions.getJSONObject(i).getString("name")));
            ArrayList<OptionPriceInfo> listOptionPrice = new ArrayList<>();
            JSONArray jaPrices = response.getJSONArray("optionPrices");
            for (int i = 0; i < jaPrices.length(); i++)
                listOptionPrice.add(new OptionPriceInfo(jaPrices.getJSONObject(i).getLong("id"), jaPrices.getJSONObject(i).getDouble("price")));
            // The colour is optional: a missing key or a JSON null gives a null ColorItem.
            JSONObject joColor = response.optJSONObject("color");
            ColorItem color = joColor == null ? null : new ColorItem(joColor.getString("name"));
            // salePrice is required, and the listener is called only after every other value has
            // been parsed.
            mListener.onResponse(listOption, listOptionPrice, color, response.getDouble("salePrice"));
        } catch (JSONException e) {
            MyLog.d("GetProductProperties failed: %s", e);
        }
    }
}
