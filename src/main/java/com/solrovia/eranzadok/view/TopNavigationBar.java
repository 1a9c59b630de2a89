/*
 * Builds in code a bar of left image, title and right image, and sends each image's click to the
 * hosting BaseActivity's onTopLeftClick or onTopRightClick hook. Screens fill it through setTitle,
 * setLeftImage and setRightImage.
 */
package com.solrovia.eranzadok.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.eranzadok.activity.BaseActivity;

/** The screens' top bar; its images call the activity's hooks. RTL screens swap the images. */
public class TopNavigationBar extends LinearLayout implements View.OnClickListener {
    private final ImageView leftImage;
    private final TextView title;
    private final ImageView rightImage;

    public TopNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed left-to-right, the children keep the order left image, title, right image even on
        // RTL screens, so child 1 is always the title and child 2 the right image.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setGravity(Gravity.CENTER_VERTICAL);
        // An ARGB value whose 0xFF alpha makes the bar opaque.
        setBackgroundColor(0xFF37474F);

        leftImage = new ImageView(context);
        leftImage.setOnClickListener(this);
        addView(leftImage);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title fill the space between the two images.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightImage = new ImageView(context);
        rightImage.setOnClickListener(this);
        addView(rightImage);
    }

    @Override
    public void onClick(View view) {
        // The bar's context has to be a BaseActivity, or the cast throws. Any view but the left
        // image goes to the right hook.
        if (view == leftImage)
            ((BaseActivity) getContext()).onTopLeftClick(view);
        else
            ((BaseActivity) getContext()).onTopRightClick(view);
    }

    public void setLeftImage(int drawable, int color) {
        showImage(leftImage, drawable, color);
    }

    public void setRightImage(int drawable, int color) {
        showImage(rightImage, drawable, color);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    private void showImage(ImageView image, int drawable, int color) {
        image.setImageResource(drawable);
        // SRC_IN paints the colour over the drawable's shape, keeping its transparent parts.
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
