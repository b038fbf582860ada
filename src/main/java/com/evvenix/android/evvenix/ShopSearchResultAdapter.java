package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.AddToRegularList;
import com.evvenix.android.evvenix.Utils.CartLoadTask;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListView adapter for the products of one shop. Each row shows the product and lets the buyer
 * put a typed quantity into the cart, which then refreshes the cart badge, or add the product to
 * the regular list.
 */
public class ShopSearchResultAdapter extends ArrayAdapter<ShopSearchResultItem> {

    private static final String TAG = "ShopSearchResultAdapter";
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<ShopSearchResultItem> mSearchResultItem = new ArrayList<ShopSearchResultItem>();
    private BottomNavigationItemView cart;
    private SharedPreferencesUserDetails userDetails;
    /**
     * The shop the screen shows, from the "shopId" extra that ShopSearchResultActivity was started
     * with; the items themselves carry no shop id.
     */
    private String shopId;

    /**
     * context must be the Activity that carries the "shopId" extra, because it is cast to Activity
     * here and in getView. cart is the bottom-navigation item whose badge is reloaded after a
     * successful add.
     */
    public ShopSearchResultAdapter(@NonNull Context context, int layoutResourceId, @NonNull ArrayList<ShopSearchResultItem> objects, BottomNavigationItemView cart) {
        super(context, layoutResourceId, objects);
        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        // Keeps the caller's list, not a copy, so rows the activity adds through addAll are the
        // ones getView reads.
        this.mSearchResultItem = objects;
        this.cart = cart;
        this.userDetails = new SharedPreferencesUserDetails(context);
        // The extra is read once. If it is missing, shopId is null, and string concatenation puts
        // the text "null" into the add-to-cart path.
        this.shopId = ((Activity) context).getIntent().getStringExtra("shopId");
    }

    public void setmSearchResultItem(ArrayList<ShopSearchResultItem> searchResultItem) {
        this.mSearchResultItem = searchResultItem;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // holder is final so the click listeners can read the quantity field from it when the
        // button is pressed.
        final ShopSearchResultViewHolder holder;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ShopSearchResultViewHolder();
            holder.productImage = (ImageView) row.findViewById(R.id.search_product_image);
            holder.productNameView = (TextView) row.findViewById(R.id.search_product_name);
            holder.brandView = (TextView) row.findViewById(R.id.search_brand);
            holder.packingView = (TextView) row.findViewById(R.id.search_packing);
            holder.mspView = (TextView) row.findViewById(R.id.search_msp);
            holder.mrpView = (TextView) row.findViewById(R.id.search_mrp);
            holder.quantityView = (EditText) row.findViewById(R.id.search_quantity);
            holder.addToCartButton = (Button) row.findViewById(R.id.search_add_to_cart);
            holder.addToRegularListButton = (Button) row.findViewById(R.id.search_add_to_regular_list);
            // The holder travels in the tag, so a recycled row skips the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ShopSearchResultViewHolder) row.getTag();
            // A recycled row still holds the quantity typed for the previous product.
            holder.quantityView.setText("1");
        }

        // position indexes mSearchResultItem directly, so that list must hold at least as many
        // items as the adapter reports.
        final ShopSearchResultItem item = mSearchResultItem.get(position);
        holder.productNameView.setText(item.getProduct_name());
        holder.brandView.setText(item.getBrand());
        holder.packingView.setText(item.getPacking() + " " + item.getUnit());

        // A hide_price of "1" hides both prices; any other value shows them, e.g. "Rs45".
        if ("1".equalsIgnoreCase(item.getHidePrice())) {
            // GONE rather than INVISIBLE, so hidden prices take no space in the row.
            holder.mspView.setVisibility(View.GONE);
            holder.mrpView.setVisibility(View.GONE);
        } else {
            holder.mspView.setText(item.getMsp());
            holder.mrpView.setText(item.getMrp());
            holder.mspView.setVisibility(View.VISIBLE);
            holder.mrpView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(item.getProduct_img())) {
            holder.productImage.setImageResource(R.drawable.image_loading);
        } else {
            // Spaces in the image path are percent-encoded so the URL can be loaded.
            Picasso.with(mContext).load(item.getProduct_img().replaceAll(" ", "%20"))
                    .placeholder(R.drawable.image_loading).into(holder.productImage);
        }

        // The listeners are set again on every bind, so a recycled row acts on its current product.
        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is read and trimmed when the button is pressed, then goes into the
                // URL path as typed. The uid is also fetched at that moment.
                new AddToCart(userDetails.getUid(), item.getShop_product_id(),
                        holder.quantityView.getText().toString().trim(), shopId).execute();
            }
        });
        holder.addToRegularListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regular list is keyed by the product's nid, while the cart uses
                // shop_product_id.
                new AddToRegularList(mContext).execute(userDetails.getDomain() + "/api/add-to-regular-list/"
                        + userDetails.getUid() + "/" + item.getNid());
            }
        });
        return row;
    }

    /**
     * Sends one add-to-cart request. On success a toast is shown and the cart badge is loaded
     * again; a failure shows nothing.
     */
    private class AddToCart extends AsyncTask<Void, Void, Boolean> {
        private String uId, shopProductId, productQty, shopId;

        public AddToCart(String uId, String shopProductId, String productQty, String shopId) {
            this.uId = uId;
            this.shopProductId = shopProductId;
            this.productQty = productQty;
            this.shopId = shopId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpHandler httpHandler = new HttpHandler();
            // The URL path order is uid, shop product id, quantity, shop id.
            String jsonStr = httpHandler.makeServiceCall(userDetails.getDomain() + "/api/add-to-cart-item/" + uId + "/" +
                    shopProductId + "/" + productQty + "/" + shopId);
            // A null reply, a reply that is not JSON, a missing "success" key, or any value other
            // than exactly "true" all count as failure.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.getString("success").compareTo("true") == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground:JSONException " + e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // isSuccess is never null here, since doInBackground returns only true or false.
            if (isSuccess) {
                Toast.makeText(mContext, "Product Added To Cart", Toast.LENGTH_SHORT).show();
                // The badge is loaded again from the server rather than incremented, so it shows
                // the server's count.
                new CartLoadTask(userDetails.getDomain() + "/api/shopping-cart/" + userDetails.getUid(), cart).execute();
            }
        }
    }

    /**
     * There is one holder per inflated row. Its fields are filled once and reused each time the
     * row is recycled.
     */
    static class ShopSearchResultViewHolder {
        private ImageView productImage;
        private TextView productNameView;
        private TextView brandView;
        private TextView packingView;
        private TextView mspView;
        private TextView mrpView;
        private EditText quantityView;
        private Button addToCartButton;
        private Button addToRegularListButton;
    }
}
