/*
 * Runs the gallery by hand from system properties. It logs in a user whose folders come from
 * "folders", opens the gallery with extras from productId, min, max, options, price, cropping and
 * croppingProperty, and prints the bar title, the texts, both buttons and the image count. With
 * "pick" it then taps those grid positions, presses add to cart, confirms any cropping with the
 * whole picture, and prints whether the gallery saved and which screen it opened. It reuses the
 * helpers of UserGalleryForProductActivityTest.
 */
package com.solrovia.eranzadok.activity;

import static com.solrovia.eranzadok.activity.UserGalleryForProductActivity.*;
import static com.solrovia.eranzadok.activity.UserGalleryForProductActivityTest.open;
import static com.solrovia.eranzadok.activity.UserGalleryForProductActivityTest.runUntil;
import static com.solrovia.eranzadok.activity.UserGalleryForProductActivityTest.tap;
import static com.solrovia.eranzadok.activity.UserGalleryForProductActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.eranzadok.R;
import com.solrovia.eranzadok.WZApplication;
import com.solrovia.eranzadok.entity.UserInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start, as the README gives it: logs a user in, opens the gallery, prints it, and picks. */
@RunWith(RobolectricTestRunner.class)
public class StartGallery {
    @Test
    public void start() throws Exception {
        WZApplication.userInfo = new UserInfo();
        WZApplication.userInfo.GUID = "user-1";
        // "folders" must be set, and each comma-separated entry must be a directory; each becomes
        // one ImageFolder.
        for (String dir : System.getProperty("folders").split(",")) {
            File[] files = new File(dir).listFiles();
            // Sorting by name keeps grid positions the same from run to run.
            Arrays.sort(files);
            UserInfo.ImageFolder folder = new UserInfo.ImageFolder();
            for (File file : files)
                folder.files.add("file://" + file.getAbsolutePath());
            WZApplication.userInfo.images.add(folder);
        }
        // Defaults are product 1, min 1, max 0 and price 40; the casts unbox Long.getLong and
        // Integer.getInteger. With max 0 the gallery offers up to every image, as the test's "up
        // to 3" with three images shows.
        Intent intent = new Intent().putExtra(EXTRA_PRODUCT_ID, (long) Long.getLong("productId", 1))
                .putExtra(EXTRA_MIN_VAL, (int) Integer.getInteger("min", 1)).putExtra(EXTRA_MAX_VAL, (int) Integer.getInteger("max", 0))
                .putExtra(EXTRA_JSON_OPTIONS, System.getProperty("options")).putExtra(EXTRA_TOTAL_PRICE, Double.parseDouble(System.getProperty("price", "40")))
                .putExtra(EXTRA_NEED_CROPPING, Boolean.getBoolean("cropping")).putExtra(EXTRA_CROPPING_PROPERTIES, (int) Integer.getInteger("croppingProperty", 0));
        Activity gallery = open(intent);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.folder_grid);
        // The title is child 1 of the bar.
        System.out.printf("%s%n%s%n%s%n[%s] [%s]%n%d images%n", ((TextView) ((ViewGroup) gallery.findViewById(R.id.top_nav_bar)).getChildAt(1)).getText(),
                text(gallery, R.id.text_select_description), text(gallery, R.id.text_selected_value),
                text(gallery, R.id.button_select_all), text(gallery, R.id.btn_add_cart), grid.getAdapter().getItemCount());
        // Without "pick" only the first screen is printed.
        if (System.getProperty("pick") == null)
            return;
        for (String position : System.getProperty("pick").split(",")) {
            // Scrolling and idling bind the row, since tap looks up a holder that exists only for
            // laid-out positions.
            grid.scrollToPosition(Integer.parseInt(position));
            shadowOf(Looper.getMainLooper()).idle();
            tap(gallery, Integer.parseInt(position));
        }
        System.out.println(text(gallery, R.id.text_selected_value));
        gallery.findViewById(R.id.btn_add_cart).performClick();
        // A toast shows up here, for example, when fewer than min images are picked.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println(ShadowToast.getTextOfLatestToast());
        // The gallery asked for cropping; the crop screen is confirmed without a drag, so it
        // returns the whole picture, and its result goes back to the gallery.
        if (shadowOf(gallery).peekNextStartedActivityForResult() != null) {
            Intent cropping = shadowOf(gallery).getNextStartedActivityForResult().intent;
            Activity crop = Robolectric.buildActivity(ImageCroppingActivity.class, cropping).setup().get();
            runUntil(() -> ((ImageView) crop.findViewById(R.id.image_crop)).getDrawable() != null);
            crop.findViewById(R.id.btn_crop_confirm).performClick();
            shadowOf(gallery).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
        // If the save fails the gallery never finishes, runUntil gives up after its rounds, and
        // "Not saved" is printed.
        runUntil(gallery::isFinishing);
        System.out.println(gallery.isFinishing() ? "Saved; opened " + shadowOf(gallery).getNextStartedActivity().getComponent().getShortClassName() : "Not saved");
    }
}
