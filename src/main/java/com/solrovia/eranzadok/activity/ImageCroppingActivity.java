/*
 * Lets the user pick a rectangle of the picture that Picasso loads from the "image" extra, and
 * returns it as the activity's result. The crop is kept in the picture's own pixels:
 * onLayoutChange sets it to the whole picture once the drawable is there, onTouch maps each touch
 * back through the inverted image matrix and clamps it into the picture, and showFrame maps the
 * crop forward through the image matrix to place the frame. onConfirm rounds the crop into fromX,
 * fromY, width and height.
 */
package com.solrovia.eranzadok.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.solrovia.eranzadok.R;

/** A frame over the picture marks the crop, all of it at first; a drag sets it from start to end. */
public class ImageCroppingActivity extends BaseActivity implements View.OnLayoutChangeListener, View.OnTouchListener {
    private ImageView imageView;
    private Drawable cropFrame;
    /** The crop in the picture's own pixels; empty until the picture shows. */
    private final RectF crop = new RectF();
    /**
     * The clamped picture point of the last ACTION_DOWN; every later touch spans the crop between
     * it and the current point.
     */
    private float[] dragStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropping);
        imageView = findViewById(R.id.image_crop);
        cropFrame = getResources().getDrawable(R.drawable.green_border_rectangle_selected_images);
        // On the overlay the frame draws above the picture without taking part in layout;
        // showFrame gives it its bounds.
        imageView.getOverlay().add(cropFrame);
        Picasso.with(this).load(getIntent().getStringExtra("image")).into(imageView);
        imageView.addOnLayoutChangeListener(this);
        imageView.setOnTouchListener(this);
    }

    /** Runs when the picture arrives, as the view is laid out again. */
    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        // The emptiness check keeps a crop the user already dragged from being reset by a later
        // layout.
        if (crop.isEmpty() && imageView.getDrawable() != null)
            crop.set(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
        showFrame();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are not consumed before the picture shows, so dragStart is only read once it has
        // been set.
        if (crop.isEmpty())
            return false;
        // The image matrix maps picture pixels to view pixels, so its inverse takes the touch into
        // picture pixels.
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        // For a 200 px wide picture, a touch that maps to 260 becomes 200 and one at -10 becomes
        // 0.
        point[0] = Math.max(0, Math.min(point[0], imageView.getDrawable().getIntrinsicWidth()));
        point[1] = Math.max(0, Math.min(point[1], imageView.getDrawable().getIntrinsicHeight()));
        // MOVE and UP both reshape the crop, and min/max order the corners so that dragging up or
        // left also works. Down at (50,20) and up past the corner of a 200x100 picture gives 50,20
        // to 200,100.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            dragStart = point;
        else
            crop.set(Math.min(dragStart[0], point[0]), Math.min(dragStart[1], point[1]),
                    Math.max(dragStart[0], point[0]), Math.max(dragStart[1], point[1]));
        showFrame();
        return true;
    }

    private void showFrame() {
        RectF frame = new RectF();
        // The crop goes forward into view pixels and is rounded to whole pixels for the drawable's
        // bounds.
        imageView.getImageMatrix().mapRect(frame, crop);
        Rect bounds = new Rect();
        frame.round(bounds);
        cropFrame.setBounds(bounds);
        imageView.invalidate();
    }

    public void onConfirm(View v) {
        // The whole 200x100 picture gives 0, 0, 200, 100. finalPrice is startPrice unchanged, or 0
        // without it.
        Intent result = new Intent().putExtra("fromX", Math.round(crop.left)).putExtra("fromY", Math.round(crop.top))
                .putExtra("width", Math.round(crop.width())).putExtra("height", Math.round(crop.height()))
                .putExtra("finalPrice", getIntent().getDoubleExtra("startPrice", 0));
        setResult(RESULT_OK, result);
        finish();
    }
}
