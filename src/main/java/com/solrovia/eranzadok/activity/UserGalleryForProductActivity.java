/*
 * Shows every image in the logged-in user's folders in a two-column grid, lets the user tick
 * between a minimum and a maximum of them, and then puts the product into the cart with those
 * pictures. onCreate reads the product extras, and each onResume flattens the user's folders into
 * listImages and attaches a fresh adapter. The adapter and the cart code share checkedPositions, a
 * set of indexes into listImages. onAddToCart checks the count and, for a single image that needs
 * cropping, first runs ImageCroppingActivity, whose result returns through onActivityResult.
 * addToCart then chains the properties request, the cart save and the opening of the cart screen.
 */
package com.solrovia.eranzadok.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.solrovia.eranzadok.R;
import com.solrovia.eranzadok.WZApplication;
import com.solrovia.eranzadok.entity.ColorItem;
import com.solrovia.eranzadok.entity.OptionInfo;
import com.solrovia.eranzadok.entity.OptionPriceInfo;
import com.solrovia.eranzadok.network.GetPropertiesTask;
import com.solrovia.eranzadok.network.SaveProductInCartTask;
import com.solrovia.eranzadok.utils.MyLog;
import com.solrovia.eranzadok.utils.Pair;
import com.solrovia.eranzadok.view.TopNavigationBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryForProductActivity extends BaseActivity {
    public static final String EXTRA_TOTAL_PRICE = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_TOTAL_PRICE";
    public static final String EXTRA_PRODUCT_ID = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_PRODUCT_ID";
    public static final String EXTRA_MIN_VAL = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_MIN_VAL";
    public static final String EXTRA_MAX_VAL = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_MAX_VAL";
    public static final String EXTRA_JSON_OPTIONS = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_JSON_OPTIONS";
    public static final String EXTRA_NEED_CROPPING = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_NEED_CROPPING";
    public static final String EXTRA_CROPPING_PROPERTIES = "com.solrovia.eranzadok.activity.UserGalleryForProductActivity.EXTRA_CROPPING_PROPERTIES";

    private static final int REQUEST_CROPPING_IMAGE = 1;

    private RecyclerView mProductsRecyclerView;
    private long mProductId;
    private int mMinValue;
    private int mMaxValue;
    /**
     * Base price sent with the cart request when no cropping result supplies its own final price.
     */
    private double mTotalPrice;
    /**
     * JSON object text for the chosen product options, parsed again only when the cart request is
     * built; may be null.
     */
    private String mOptions;
    private TextView textSelectDescription;
    private TextView textSelectedValue;
    /**
     * Format with one %s, filled with the checked count.
     */
    private String mSelectedText;
    private boolean mNeedCropping;
    private int mCroppingProperties;
    /**
     * Flat grid order: each entry is (folder index, file index) into
     * WZApplication.userInfo.images, so a grid position maps straight to a file path.
     */
    private List<Pair<Integer, Integer>> listImages;
    /**
     * Plain-text rule shown in toasts whenever a selection breaks the min/max limits; the HTML
     * twin below, with bold numbers, is the on-screen label.
     */
    private String mSelectedDescription;
    private String mSelectedDescriptionHtmlFormat;
    private Button btnSelectAll;
    private Spinner spinnerFolder;
    @NonNull
    private Set<Integer> checkedPositions = new HashSet<>();

    TopNavigationBar topNavigationBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (WZApplication.photographerInfo.isEnglishVersion()) {
            setContentView(R.layout.activity_gallery_for_product);
        } else {
            setContentView(R.layout.activity_gallery_for_product_rtl);
        }

        // Returning here keeps the rest of the setup from reading user data that is not there.
        if (WZApplication.userInfo == null || !WZApplication.userInfo.isLogined()) {
            startOver();
            return;
        }

        // A fresh start takes the values from the launching intent; a recreated activity takes
        // them from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1);
            mMinValue = getIntent().getIntExtra(EXTRA_MIN_VAL, 0);
            mMaxValue = getIntent().getIntExtra(EXTRA_MAX_VAL, 0);
            mOptions = getIntent().getStringExtra(EXTRA_JSON_OPTIONS);
            mTotalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, 0);
        } else {
            mProductId = savedInstanceState.getLong(EXTRA_PRODUCT_ID);
            mMinValue = savedInstanceState.getInt(EXTRA_MIN_VAL);
            mMaxValue = savedInstanceState.getInt(EXTRA_MAX_VAL);
            mOptions = savedInstanceState.getString(EXTRA_JSON_OPTIONS);
            mTotalPrice = savedInstanceState.getDouble(EXTRA_TOTAL_PRICE, 0);
        }
        // The cropping flags are not saved in the bundle, so they are always read from the intent,
        // which getIntent still returns after recreation.
        mNeedCropping = getIntent().getBooleanExtra(EXTRA_NEED_CROPPING, false);
        mCroppingProperties = getIntent().getIntExtra(EXTRA_CROPPING_PROPERTIES, 0);

        // -1 is the default when the product id extra is missing; finish() only schedules the
        // close, so the rest of onCreate still runs.
        if (mProductId == -1)
            finish();

        // A format with one %s, later filled with the checked count, e.g. "<b>Selected:</b> 3".
        mSelectedText = "<b>" + WZApplication.photographerInfo.txtSelected + ":</b> %s";

        topNavigationBar = findViewById(R.id.top_nav_bar);
        textSelectDescription = findViewById(R.id.text_select_description);
        textSelectedValue = findViewById(R.id.text_selected_value);
        mProductsRecyclerView = findViewById(R.id.folder_grid);
        btnSelectAll = findViewById(R.id.button_select_all);


        btnSelectAll.setText(WZApplication.photographerInfo.txtAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecyclerView.Adapter adapter = mProductsRecyclerView.getAdapter();
                if (adapter != null) {
                    ((GalleryRecyclerViewAdapter) adapter).selectAll();
                }
            }
        });
        spinnerFolder = findViewById(R.id.spinner_folder);

        Button btnCart = findViewById(R.id.btn_add_cart);
        btnCart.setText(WZApplication.photographerInfo.txtAddToCart);
        // Two columns, scrolling vertically; each cell is inflated from item_product_gallery by
        // the adapter.
        mProductsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));

        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_PRODUCT_ID, mProductId);
        outState.putInt(EXTRA_MIN_VAL, mMinValue);
        outState.putInt(EXTRA_MAX_VAL, mMaxValue);
        outState.putString(EXTRA_JSON_OPTIONS, mOptions);
        outState.putDouble(EXTRA_TOTAL_PRICE, mTotalPrice);
    }

    /**
     * Rebuilds the flat image list, the limits text and the adapter; called from every onResume,
     * so new uploads appear when the user returns.
     */
    private void refreshGallery() {


        // Example: two folders holding 3 and 2 files give five pairs
        // (0,0),(0,1),(0,2),(1,0),(1,1), and grid position 3 means folder 1, file 0.
        listImages = new ArrayList<>();
        for (int i = 0; i < WZApplication.userInfo.images.size(); i++) {
            for (int j = 0; j < WZApplication.userInfo.images.get(i).files.size(); j++) {
                listImages.add(Pair.create(i, j));
            }
        }

        // A maximum of 0 means no upper limit was passed, so it becomes the total image count, 5
        // in the example above.
        if (mMaxValue == 0)
            mMaxValue = listImages.size();


        // Fills the {min} and {max} placeholders of the localized template, e.g. min 1 and max 5
        // put "1" and "5" in place.
        mSelectedDescription = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", mMinValue + "").replace("{max}", mMaxValue + "");
        mSelectedDescriptionHtmlFormat = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", "<b>" + mMinValue + "</b>").replace("{max}", "<b>" + mMaxValue + "</b>");
        textSelectDescription.setText(Html.fromHtml(mSelectedDescriptionHtmlFormat));
        // The label starts at a count of 0 each time the adapter is rebuilt.
        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, 0)));


        mProductsRecyclerView.setAdapter(new GalleryRecyclerViewAdapter(getActivity(), listImages));
    }

 

    /**
     * Sets the bar icons by layout direction: the back arrow sits on the left in the English
     * layout and on the right in the right-to-left one.
     */
    public void initLayout() {




        topNavigationBar = findViewById(R.id.top_nav_bar);

        if (WZApplication.photographerInfo.isEnglishVersion()) {
            topNavigationBar.setLeftImage(R.drawable.back_arrow,WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.ic_button_drawer,WZApplication.photographerInfo.titleFontColor);
        } else
        {
            topNavigationBar.setLeftImage(R.drawable.ic_button_drawer,WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.back_arrow,WZApplication.photographerInfo.titleFontColor);
        }
        topNavigationBar.setTitle(WZApplication.photographerInfo.txtShoppingCart);
        // The folder spinner only holds one fixed prompt entry.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Select folder..."});
        spinnerFolder.setAdapter(adapter);
        onTopLeftClick(null);

    }




    @Override
    public void onTopRightClick(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        application.handleScreenTrackingAnalytics("UserGalleryForProductActivity");

        refreshGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful cropping result goes on to the cart; a cancelled crop leaves the
        // selection in place.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CROPPING_IMAGE) {
            // Missing extras default to 0; the four values become the x, y, width and height of
            // the crop region sent with the cart request.
            int width = data.getIntExtra("width", 0);
            int height = data.getIntExtra("height", 0);
            int fromX = data.getIntExtra("fromX", 0);
            int fromY = data.getIntExtra("fromY", 0);
            // The price returned by the cropping screen replaces mTotalPrice for this cart entry.
            double finalPrice = data.getDoubleExtra("finalPrice", 0);
            JSONObject joCroppingData = new JSONObject();
            try {
                joCroppingData.put("x", fromX);
                joCroppingData.put("y", fromY);
                joCroppingData.put("width", width);
                joCroppingData.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addToCart(joCroppingData, finalPrice);
        }
    }

    /**
     * Entry point of the add-to-cart button: checks the count, then either starts cropping or
     * saves straight away.
     */
    public void onAddToCart(View v) {
        final int checkedSize = checkedPositions.size();
        // Example: with min 1 and max 3, ticking 0 or 4 images shows the limits toast and nothing
        // is sent.
        if (checkedSize < mMinValue || checkedSize > mMaxValue) {
            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mNeedCropping) {
            // Cropping applies only to a single picked image; with two or more the request goes
            // out without cropping data even when mNeedCropping is set.
            if (checkedSize == 1) {
                String imagePath = "";
                if (checkedPositions.iterator().hasNext()) {
                    // With exactly one entry, the first element of the iterator is the only picked
                    // position.
                    final int position = checkedPositions.iterator().next();
                    Pair<Integer, Integer> pair = listImages.get(position);
                    imagePath = WZApplication.userInfo.images.get(pair.first).files.get(pair.second);
                }

                Intent i = new Intent(this, ImageCroppingActivity.class);
                i.putExtra("image", imagePath);
                i.putExtra("croppingProperty", mCroppingProperties);
                i.putExtra("productId", mProductId);
                i.putExtra("positionProduct", 0);
                i.putExtra("startPrice", mTotalPrice);
                startActivityForResult(i, REQUEST_CROPPING_IMAGE);
                return;
            }
        }

        addToCart(null, mTotalPrice);
    }

    /**
     * Runs two requests in order: the product properties are fetched first, and only in that
     * callback is the cart request built and sent.
     */
    private void addToCart(final JSONObject joCroppingData, final double finalPrice) {
        // Taken when the request starts, so it gives the count the request is built from.
        final int checkedSize = checkedPositions.size();
        GetPropertiesTask task = new GetPropertiesTask(getActivity(), mProductId, true, new GetPropertiesTask.OnGetPropertieslistener() {
            @Override
            public void onResponse(ArrayList<OptionInfo> listOption, ArrayList<OptionPriceInfo> listOptionPrice, ColorItem color, double salePrice) {
                JSONObject joRequest = new JSONObject();

                try {
                    joRequest.put("uguid", WZApplication.userInfo.GUID);
                    joRequest.put("productID", String.format("%d", mProductId));
                    // One cart entry per call, however many pictures are attached.
                    joRequest.put("count", 1);
                    joRequest.put("totalPrice", finalPrice);
                    joRequest.put("variant", "{}");
                    if (mOptions != null)
                        joRequest.put("options", new JSONObject(mOptions));
                    // One image goes out as a plain path under "picture"; several go under
                    // "pictures".
                    if (checkedSize == 1) {
                        if (checkedPositions.iterator().hasNext()) {
                            final int position = checkedPositions.iterator().next();
                            Pair<Integer, Integer> pair = listImages.get(position);
                            joRequest.put("picture", WZApplication.userInfo.images.get(pair.first).files.get(pair.second));
                        }
                    } else {
                        JSONArray arrayImages = new JSONArray();
                        // Iteration follows the HashSet, which need not match grid order.
                        for (final Integer position : checkedPositions) {
                            Pair<Integer, Integer> pair = listImages.get(position);
                            arrayImages.put(WZApplication.userInfo.images.get(pair.first).files.get(pair.second));
                        }

                        // The JSON array text is wrapped in braces and sent as a string, e.g.
                        // {["a.jpg","b.jpg"]}.
                        joRequest.put("pictures", "{" + arrayImages.toString() + "}");
                    }

                    if (joCroppingData != null) {
                        joRequest.put("croppingData", joCroppingData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SaveProductInCartTask task = new SaveProductInCartTask(getActivity(), joRequest, true, new SaveProductInCartTask.OnSaveProductInCartListner() {
                    @Override
                    public void OnSaveProductInCart(boolean success) {

                        application.handleEventTrackingAnalytics("UserProduct", "Add Product To Cart", String.format("ProductID: %s Price:%.2f", mProductId + "", mTotalPrice));

                        // This screen is finished before the cart screen starts, so Back from the
                        // cart does not return to this grid.
                        finish();

                        Intent i = new Intent(getActivity(), UserCartActivity.class);
                        startActivity(i);
                    }
                });

                task.execute();
            }
        });

        task.execute();
    }

    /**
     * Binds listImages to grid cells and keeps each cell's checkbox in step with the activity's
     * checkedPositions.
     */
    private class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Pair<Integer, Integer>> listImages;
        private final Context mContext;

        public GalleryRecyclerViewAdapter(Context context, List<Pair<Integer, Integer>> listImages) {
            this.mContext = context;
            this.listImages = listImages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_product_gallery, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder) holder).bind(listImages.get(position));
        }

        @Override
        public int getItemCount() {
            return listImages == null ? 0 : listImages.size();
        }

        /**
         * Toggles the whole grid: if every position is ticked it clears them all, otherwise it
         * ticks every position.
         */
        public void selectAll() {
            // Refuses when the gallery is larger than the maximum, e.g. 6 images with a maximum of
            // 4, since ticking all of them would break the limit.
            if (listImages.size() > mMaxValue) {
                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                return;
            }

            if (checkedPositions.size() == listImages.size()) {
                checkedPositions.clear();
            } else {
                for (int i = 0, size = listImages.size(); i < size; i++) {
                    checkedPositions.add(i);
                }
            }

            // Redraws every cell so each bind sets its checkbox from the updated set.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivImage;
            private final CheckBox checked;
            private final View layoutContainer;

            public ViewHolder(View itemView) {
                super(itemView);

                this.ivImage = itemView.findViewById(R.id.image_view);
                this.checked = itemView.findViewById(R.id.checkbox);
                this.layoutContainer = itemView.findViewById(R.id.layout_container);

                // Tapping the picture toggles the box; a new tick is refused once the set already
                // holds mMaxValue positions, e.g. 3 of 3.
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!checked.isChecked()) {
                            if (checkedPositions.size() >= mMaxValue) {
                                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        checked.setChecked(!checked.isChecked());
                    }
                });

                // A tap on the box itself has already toggled it and run the checked-change
                // listener, which added the position, before this handler runs.
                checked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checked.isChecked()) {
                            // So the count can stand one above the maximum here: with max 3, a
                            // fourth tick makes the size 4, and unticking removes that position
                            // again.
                            if (checkedPositions.size() > mMaxValue) {
                                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                                checked.setChecked(false);
                                return;
                            }
                        }
                    }
                });

                // Keeps the shared set, the green selection border and the count label in step
                // with the box on every change, whether from a tap, from bind or from unticking.
                this.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked) {
                            checkedPositions.add(getAdapterPosition());
                            layoutContainer.setBackgroundResource(R.drawable.green_border_rectangle_selected_images);
                        } else {
                            checkedPositions.remove(getAdapterPosition());
                            layoutContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }

                        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, checkedPositions.size())));
                    }
                });
            }

            /**
             * Sets the cell image from the pair's file path and restores the tick from
             * checkedPositions, since holders are reused for other positions.
             */
            public void bind(Pair<Integer, Integer> pair) {

                String source = WZApplication.userInfo.images.get(pair.first).files.get(pair.second);

                int lastIndexOfDot = source.lastIndexOf(".");
                // Splitting at the last dot and joining the two halves rebuilds the same path; a
                // path without a dot makes lastIndexOfDot -1, and substring then throws.
                String image = source.substring(0, lastIndexOfDot) + source.substring(lastIndexOfDot);

                MyLog.d("Image = %s", image);
                itemView.setTag(pair);

                // A transparent placeholder keeps a reused cell from showing its previous image
                // while the new one loads.
                Picasso.with(mContext).load(image).placeholder(android.R.color.transparent).into(ivImage);

                // display selected check if this position is selected.
                if (checkedPositions.contains(getAdapterPosition())) {
                    checked.setChecked(true);
                } else {
                    checked.setChecked(false);
                }
            }
        }
    }
}
