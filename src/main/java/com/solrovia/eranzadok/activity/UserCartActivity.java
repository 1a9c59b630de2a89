package com.solrovia.eranzadok.activity;

import android.os.Bundle;

import com.solrovia.eranzadok.R;
import com.solrovia.eranzadok.WZApplication;
import com.solrovia.eranzadok.view.TopNavigationBar;

/** The cart screen that the gallery opens after a save. Listing the cart is not part of this code. */
public class UserCartActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cart);
        ((TopNavigationBar) findViewById(R.id.top_nav_bar)).setTitle(WZApplication.photographerInfo.txtShoppingCart);
    }
}
