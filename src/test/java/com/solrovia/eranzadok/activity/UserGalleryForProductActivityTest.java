/*
 * Robolectric tests drive UserGalleryForProductActivity through its views, along with the cart
 * screen and the cropping screen it opens. Before each test a fresh PhotographerInfo, user
 * "user-1" with three images in two folders, and a local HttpServer are set up, and serverUrl
 * points at that server, which records each method's last request body. open idles the main looper
 * after setup, and runUntil alternates real sleep, for the task's worker thread and the HTTP round
 * trip, with advancing the looper. open, runUntil, tap and text are also used by StartGallery.
 */
package com.solrovia.eranzadok.activity;

import static com.solrovia.eranzadok.activity.UserGalleryForProductActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.eranzadok.R;
import com.solrovia.eranzadok.WZApplication;
import com.solrovia.eranzadok.entity.PhotographerInfo;
import com.solrovia.eranzadok.entity.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery, and the cart and cropping it leads to, against a shop server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class UserGalleryForProductActivityTest {
    /**
     * Keyed by method name; a later request to the same method replaces the body. The server's
     * thread writes it while the test thread reads it.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * The status used only for GetProductProperties; volatile because a test sets it and the
     * server's thread reads it.
     */
    private volatile int propertiesStatus = 200;
    private HttpServer server;

    @Before
    public void logIn() throws Exception {
        WZApplication.photographerInfo = new PhotographerInfo();
        WZApplication.userInfo = new UserInfo();
        WZApplication.userInfo.GUID = "user-1";
        // Folder 0 gets img0 and img1, folder 1 gets only img0, so grid positions 0, 1 and 2 are
        // f0/img0, f0/img1 and f1/img0.
        for (int folder = 0; folder < 2; folder++) {
            WZApplication.userInfo.images.add(new UserInfo.ImageFolder());
            for (int j = folder; j < 2; j++)
                WZApplication.userInfo.images.get(folder).files.add("file:///photos/f" + folder + "/img" + (j - folder) + ".jpg");
        }
        // Port 0 takes any free port; the real one is read back for serverUrl.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash is the method name, such as "SaveProductInCart".
            String method = exchange.getRequestURI().getPath().substring(1);
            requests.put(method, new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            boolean properties = method.equals("GetProductProperties");
            // The properties reply has one option, no option prices, a null colour and sale price
            // 40; every other method gets success true.
            byte[] answer = (properties ? "{\"options\":[{\"id\":1,\"name\":\"Matte\"}],\"optionPrices\":[],\"color\":null,\"salePrice\":40}"
                    : "{\"success\":true}").getBytes("UTF-8");
            // Only the properties method can answer with another status; the body is sent even
            // with 404.
            exchange.sendResponseHeaders(properties ? propertiesStatus : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        WZApplication.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Product 7, options {"size":"A4"} and price 40, with min and max as given.
     */
    private static Intent intent(int min, int max) {
        return new Intent().putExtra(EXTRA_PRODUCT_ID, 7L).putExtra(EXTRA_MIN_VAL, min).putExtra(EXTRA_MAX_VAL, max)
                .putExtra(EXTRA_JSON_OPTIONS, "{\"size\":\"A4\"}").putExtra(EXTRA_TOTAL_PRICE, 40.0);
    }

    static Activity open(Intent intent) {
        // setup runs create, start and resume; idling then runs the work those posted.
        Activity gallery = Robolectric.buildActivity(UserGalleryForProductActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * At most 500 rounds of 10 ms sleep and 50 ms of looper time. It returns quietly if the
     * condition never holds, so callers assert afterwards.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs any UI updates the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View item(Activity gallery, int position, int id) {
        // The position has to be laid out, or there is no holder to look in.
        return ((RecyclerView) gallery.findViewById(R.id.folder_grid)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Taps the image of each position, not its checkbox.
     */
    static void tap(Activity gallery, int... positions) {
        for (int position : positions)
            item(gallery, position, R.id.image_view).performClick();
    }

    private static int barImage(Activity activity, int index) {
        // Robolectric's shadow tells which resource the drawable at that child of the bar was
        // created from.
        return shadowOf(((ImageView) ((ViewGroup) activity.findViewById(R.id.top_nav_bar)).getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    /** Waits while the requests' progress dialog shows. */
    private void addToCart(Activity gallery) throws InterruptedException {
        click(gallery, R.id.btn_add_cart);
        // The click has to have shown a dialog, since getLatestDialog is null otherwise.
        runUntil(() -> gallery.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
    }

    private JSONObject savedInCart(Activity gallery) throws Exception {
        // A save ends with the gallery finished and the cart screen started; the method then
        // returns the last SaveProductInCart body.
        assertTrue(gallery.isFinishing());
        assertEquals(UserCartActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        return new JSONObject(requests.get("SaveProductInCart"));
    }

    @Test
    public void opensTheUsersImagesInTwoColumnsAndTheTopBarCloses() {
        // With max 0 the three images are all offered, so the text reads "up to 3", and they are
        // laid out in two columns.
        Activity gallery = open(intent(1, 0));
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.folder_grid);
        assertEquals(3, grid.getChildCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Shopping cart|Select from 1 up to 3 images|Selected: 0|All|Add to cart",
                ((TextView) ((ViewGroup) gallery.findViewById(R.id.top_nav_bar)).getChildAt(1)).getText() + "|" + text(gallery, R.id.text_select_description)
                + "|" + text(gallery, R.id.text_selected_value) + "|" + text(gallery, R.id.button_select_all) + "|" + text(gallery, R.id.btn_add_cart));
        assertFalse(gallery.isFinishing());

        // In Hebrew the grid turns RTL, the bar shows the drawer icon on the left and the back
        // arrow on the right, and the right image closes the gallery.
        WZApplication.photographerInfo.language = "he";
        gallery = open(intent(1, 0));
        assertEquals(View.LAYOUT_DIRECTION_RTL, gallery.findViewById(R.id.folder_grid).getLayoutDirection());
        assertEquals(R.drawable.ic_button_drawer, barImage(gallery, 0));
        assertEquals(R.drawable.back_arrow, barImage(gallery, 2));
        ((ViewGroup) gallery.findViewById(R.id.top_nav_bar)).getChildAt(2).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void closesWithoutALoggedInUserOrAProduct() {
        // Without a product id the gallery closes; without a GUID it closes already in onCreate.
        Intent noProduct = intent(1, 0);
        noProduct.removeExtra(EXTRA_PRODUCT_ID);
        assertTrue(open(noProduct).isFinishing());
        // Android resumes no activity that finished in onCreate.
        WZApplication.userInfo.GUID = null;
        assertTrue(Robolectric.buildActivity(UserGalleryForProductActivity.class, intent(1, 0)).create().get().isFinishing());
    }

    @Test
    public void tappingPicksUpToTheMaxAndAddToCartNeedsTheMin() {
        // Min 1, max 2: add to cart with nothing picked only toasts and sends nothing, so no
        // dialog shows.
        Activity gallery = open(intent(1, 2));
        click(gallery, R.id.btn_add_cart);
        assertEquals("Select from 1 up to 2 images", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        tap(gallery, 0);
        assertEquals("Selected: 1", text(gallery, R.id.text_selected_value));
        assertEquals(R.drawable.green_border_rectangle_selected_images,
                shadowOf(item(gallery, 0, R.id.layout_container).getBackground()).getCreatedFromResId());
        // A second tap on the same image unpicks it.
        tap(gallery, 0);
        assertEquals("Selected: 0", text(gallery, R.id.text_selected_value));

        // The third tap would pass the max, so it toasts and is refused; the checkbox of that
        // image is refused too. The three toasts are the first add to cart, the third tap and the
        // checkbox.
        tap(gallery, 0, 1, 2);
        assertEquals("Select from 1 up to 2 images", ShadowToast.getTextOfLatestToast());
        item(gallery, 2, R.id.checkbox).performClick();
        assertFalse(((CheckBox) item(gallery, 2, R.id.checkbox)).isChecked());
        assertEquals("Selected: 2", text(gallery, R.id.text_selected_value));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void allChecksEveryImageThenClearsThem() {
        Activity gallery = open(intent(1, 0));
        // All with max 0 checks all three images, and a second press clears them.
        click(gallery, R.id.button_select_all);
        assertEquals("Selected: 3", text(gallery, R.id.text_selected_value));
        assertTrue(((CheckBox) item(gallery, 2, R.id.checkbox)).isChecked());
        click(gallery, R.id.button_select_all);
        assertEquals("Selected: 0", text(gallery, R.id.text_selected_value));

        // With max 2, All would pass the max, so it toasts and picks nothing.
        gallery = open(intent(1, 2));
        click(gallery, R.id.button_select_all);
        assertEquals("Select from 1 up to 2 images", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: 0", text(gallery, R.id.text_selected_value));
    }

    @Test
    public void recreationKeepsTheProduct() {
        ActivityController<UserGalleryForProductActivity> controller =
                Robolectric.buildActivity(UserGalleryForProductActivity.class, intent(1, 2)).setup();
        // The values must come from the saved state.
        controller.get().setIntent(new Intent());
        // The recreated gallery has an empty intent, yet saves product 7, min 1, max 2, the
        // options and price 40.0.
        controller.recreate();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("7 1 2 {\"size\":\"A4\"} 40.0", state.getLong(EXTRA_PRODUCT_ID) + " " + state.getInt(EXTRA_MIN_VAL) + " "
                + state.getInt(EXTRA_MAX_VAL) + " " + state.getString(EXTRA_JSON_OPTIONS) + " " + state.getDouble(EXTRA_TOTAL_PRICE));
    }

    @Test
    public void savesTwoPicksInTheCartWithoutCropping() throws Exception {
        // Cropping is asked for, but with two picks the cart request is sent at once.
        Activity gallery = open(intent(1, 3).putExtra(EXTRA_NEED_CROPPING, true));
        tap(gallery, 0, 2);
        addToCart(gallery);
        JSONObject request = savedInCart(gallery);
        // Positions 0 and 2 are f0/img0 and f1/img0. The request holds the product id as the
        // string "7", count 1, total price 40 and variant "{}", and the properties request body is
        // {"productID":7}.
        assertEquals("{[\"file:\\/\\/\\/photos\\/f0\\/img0.jpg\",\"file:\\/\\/\\/photos\\/f1\\/img0.jpg\"]}", request.remove("pictures"));
        assertEquals("{\"uguid\":\"user-1\",\"productID\":\"7\",\"count\":1,\"totalPrice\":40,\"variant\":\"{}\",\"options\":{\"size\":\"A4\"}}", request.toString());
        assertEquals("{\"productID\":7}", requests.get("GetProductProperties"));
    }

    @Test
    public void staysOpenWhenTheProductOrServerIsMissing() throws Exception {
        // With 404 from the properties method the gallery stays open and never sends
        // SaveProductInCart.
        propertiesStatus = 404;
        Activity gallery = open(intent(1, 3));
        tap(gallery, 0);
        addToCart(gallery);
        assertEquals("[GetProductProperties]", requests.keySet().toString());

        // With the server gone the connection fails, the dialog hides and still no save request is
        // recorded.
        server.stop(0);
        addToCart(gallery);
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || gallery.isFinishing());
        assertEquals("[GetProductProperties]", requests.keySet().toString());
    }

    @Test
    public void aSinglePickGoesThroughCroppingFirst() throws Exception {
        // A single pick with cropping starts the crop screen first, passing the picture, cropping
        // property 3, product 7, position 0 and start price 40.0.
        Activity gallery = open(intent(1, 3).putExtra(EXTRA_NEED_CROPPING, true).putExtra(EXTRA_CROPPING_PROPERTIES, 3));
        tap(gallery, 2);
        click(gallery, R.id.btn_add_cart);
        Intent cropping = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(".activity.ImageCroppingActivity file:///photos/f1/img0.jpg 3 7 0 40.0", cropping.getComponent().getShortClassName() + " " + cropping.getStringExtra("image") + " " + cropping.getIntExtra("croppingProperty", 0) + " "
                + cropping.getLongExtra("productId", 0) + " " + cropping.getIntExtra("positionProduct", -1) + " " + cropping.getDoubleExtra("startPrice", 0));

        // Cancelling the crop shows no dialog and keeps the pick.
        shadowOf(gallery).receiveResult(cropping, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Selected: 1", text(gallery, R.id.text_selected_value));

        click(gallery, R.id.btn_add_cart);
        // An accepted crop of 5, 6, 70, 80 at price 45.5 becomes croppingData, totalPrice 45.5 and
        // the picture in the cart request.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("fromX", 5).putExtra("fromY", 6).putExtra("width", 70).putExtra("height", 80).putExtra("finalPrice", 45.5));
        runUntil(gallery::isFinishing);
        JSONObject request = savedInCart(gallery);
        assertEquals("{\"x\":5,\"y\":6,\"width\":70,\"height\":80} 45.5 file:///photos/f1/img0.jpg",
                request.getJSONObject("croppingData") + " " + request.getDouble("totalPrice") + " " + request.getString("picture"));
    }

    @Test
    public void croppingReturnsTheWholePictureOrTheDraggedPartOfIt() throws Exception {
        // A 200x100 PNG; without a drag the whole picture comes back, and startPrice 55.0 returns
        // as finalPrice.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        for (boolean drag : new boolean[]{false, true}) {
            Activity cropping = Robolectric.buildActivity(ImageCroppingActivity.class, new Intent()
                    .putExtra("image", "file://" + file.getAbsolutePath()).putExtra("startPrice", 55.0)).setup().get();
            ImageView image = (ImageView) cropping.findViewById(R.id.image_crop);
            runUntil(() -> image.getDrawable() != null);
            if (drag) {
                float[] start = {50, 20};
                // The picture point (50,20) is mapped to view pixels, so the screen's inverse
                // mapping takes the touch back to (50,20).
                image.getImageMatrix().mapPoints(start);
                long now = SystemClock.uptimeMillis();
                image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
                // Released past the view's bottom right, the point is clamped to the corner
                // (200,100), giving 50, 20, 150, 80.
                image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, image.getWidth() + 50, image.getHeight() + 50, 0));
            }
            cropping.findViewById(R.id.btn_crop_confirm).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(cropping).getResultCode());
            Bundle result = shadowOf(cropping).getResultIntent().getExtras();
            assertEquals((drag ? "50 20 150 80" : "0 0 200 100") + " 55.0", result.getInt("fromX") + " " + result.getInt("fromY")
                    + " " + result.getInt("width") + " " + result.getInt("height") + " " + result.getDouble("finalPrice"));
        }
    }
}
