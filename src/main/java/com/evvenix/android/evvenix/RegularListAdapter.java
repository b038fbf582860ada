/*
 * Binds each product to a recycled row holding name, brand, packing, a Picasso-loaded image, one
 * radio button per offering shop and a quantity stepper kept between 1 and 10. Rows are read from
 * the adapter's own regularList field, which setRegularList can replace. Pressing Buy with a shop
 * chosen starts AddToCart. That task sends the user, product, quantity and shop to the server off
 * the main thread and shows a toast if the reply reports success.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegularListAdapter extends ArrayAdapter<RegularListItem> {

    private static final String TAG = "RegularListAdapter";
    private Context mContext;
    private int layoutResourceId;
    /**
     * The initial empty list is always replaced in the constructor by the caller's list.
     */
    private List<RegularListItem> regularList = new ArrayList<RegularListItem>();
    private SharedPreferencesUserDetails userDetails;
    private int count;

    public RegularListAdapter(@NonNull Context context, int layoutResourceId, @NonNull List<RegularListItem> objects) {
        super(context, layoutResourceId, objects);
        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        this.regularList = objects;
        // Supplies the user id and server domain later read by Buy clicks and by AddToCart.
        this.userDetails = new SharedPreferencesUserDetails(context);
    }

    /**
     * Replaces the list that getView and getCount read. ArrayAdapter's own item store still comes
     * from the constructor argument.
     */
    public void setRegularList(List<RegularListItem> regularList){
        this.regularList = regularList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count follows the regularList field, so it matches getView's indexing even after
        // setRegularList swaps in another list.
        return regularList.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final RegularListViewHolder holder;
        View row = convertView;

        if (row == null) {
            // mContext must be an Activity or this cast throws; RegularListActivity passes itself.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RegularListViewHolder();
            holder.productImage = (ImageView) row.findViewById(R.id.r_product_image);
            holder.productNameView = (TextView) row.findViewById(R.id.r_product_name);
            holder.brandView = (TextView) row.findViewById(R.id.r_brand);
            holder.unitView = (TextView) row.findViewById(R.id.r_unit);
            holder.quantityView = (TextView) row.findViewById(R.id.r_quantity);
            holder.incrementButton = (Button) row.findViewById(R.id.r_increment);
            holder.decrementButton = (Button) row.findViewById(R.id.r_decrement);
            holder.buyButton = (Button) row.findViewById(R.id.buy);
            holder.radioGroup = (RadioGroup) row.findViewById(R.id.shop_wise_detail_container);
            row.setTag(holder);
            // Logged only when a fresh row is inflated, not when one is recycled.
            Log.v("holder setTag",String.valueOf(position));
        } else {
            holder = (RegularListViewHolder) row.getTag();
            // A recycled row still holds the previous product's radio buttons, its checked shop and
            // quantity, so all are reset before the new product is bound.
            holder.radioGroup.clearCheck();
            holder.radioGroup.removeAllViews();
            holder.quantityView.setText("1");
        }

        RegularListItem item = regularList.get(position);
        holder.productNameView.setText(item.getProduct_name());
        holder.brandView.setText(item.getBrand());
        holder.unitView.setText(item.getPacking());

        // Only spaces are escaped, so "a b.jpg" becomes "a%20b.jpg"; other characters pass through
        // unchanged.
        Picasso.with(mContext).load(item.getImg_path().replaceAll(" ", "%20")).into(holder.productImage);
        StringBuffer stringBuffer = new StringBuffer();
        for (RegularListItem.ShopWiseContent shopWiseContent : item.getShopList()) {
            stringBuffer.append(shopWiseContent.getShop_id() + ",");
            RadioButton radioButton = new RadioButton(mContext);
            radioButton.setMaxLines(1);
            radioButton.setText(shopWiseContent.getCurrency() + shopWiseContent.getMsp() + "   " + shopWiseContent.getShop_name());
            // The tag packs "productId:shopId", for example "41:3", which the Buy listener splits
            // back apart.
            radioButton.setTag(shopWiseContent.getProduct_id() + ":" + shopWiseContent.getShop_id());
            holder.radioGroup.addView(radioButton);
        }
        // Listeners are set again on every bind, replacing the previous product's, and each
        // captures this row's holder.
        holder.incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int qty = Integer.valueOf(holder.quantityView.getText().toString());
                // The quantity text is the only state: at 10 a press leaves it at 10, and at 9 it
                // becomes 10.
                if (qty < 10) {
                    qty += 1;
                    holder.quantityView.setText(String.valueOf(qty));
                }
            }
        });
        holder.decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int qty = Integer.valueOf(holder.quantityView.getText().toString());
                // The floor is 1: at 1 a press leaves it at 1, and at 2 it becomes 1.
                if (qty > 1) {
                    qty -= 1;
                    holder.quantityView.setText(String.valueOf(qty));
                }
            }
        });
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when no shop is chosen, and then Buy does
                // nothing.
                if (holder.radioGroup.getCheckedRadioButtonId() > -1) {
                    int radioButtonID = holder.radioGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton) holder.radioGroup.findViewById(radioButtonID);
                    String tag = (String) radioButton.getTag();
                    // Splitting "41:3" gives "41" as the shop product id and "3" as the shop id,
                    // in that order.
                    String[] separated = tag.split(":");
                    // The user id comes from the "UserDetails" preferences the adapter already holds.
                    new AddToCart(userDetails.getUid(), separated[0].trim(), holder.quantityView.getText().toString(), separated[1].trim()).execute();
                }
            }
        });
        return row;
    }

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
            // The URL has the form
            // <domain>/api/add-to-cart-item/<uid>/<shopProductId>/<qty>/<shopId>.
            String jsonStr = httpHandler.makeServiceCall(userDetails.getDomain() + "/api/add-to-cart-item/" + uId + "/" +
                    shopProductId + "/" + productQty + "/" + shopId);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String responseStatus = jsonObject.getString("success");
                    // A missing data object or msg field throws and yields false, even when
                    // success is "true".
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    String status = dataObj.getString("msg");
                    if (responseStatus.compareTo("true")==0) {
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground:JSONException " + e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // Nothing is shown on failure; the row stays as it was.
            if(isSuccess){
                Toast.makeText(mContext, "Product Added To Cart", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stored as each row's tag, so recycled rows reuse these views without calling findViewById
     * again.
     */
    static class RegularListViewHolder {
        private ImageView productImage;
        private TextView productNameView;
        private TextView brandView;
        private TextView unitView;
        private TextView quantityView;
        private Button incrementButton;
        private Button decrementButton;
        private Button buyButton;
        private RadioGroup radioGroup;
    }

}
