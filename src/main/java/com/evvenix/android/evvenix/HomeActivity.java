/*
 * Builds the home screen: a search box whose trimmed text is handed to ShopDetailActivity, and a
 * set of buttons that each open a fixed screen. Every button gets its own template Intent in
 * onCreate through openOnClick, and only the two visit buttons carry an extra, differing just in
 * its "type" value. A non-empty "welcome" extra on the starting intent is shown once as a long
 * toast.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Home screen: a shop search (shop id or !tag) and one button for each of the user's screens.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Kept as a field because the search click listener reads and flags it after onCreate returns.
     */
    private EditText searchBoxView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // RegisterAddress1Activity sends the server's welcome message here.
        String welcome = getIntent().getStringExtra("welcome");
        if (welcome != null && !welcome.isEmpty()) {
            Toast.makeText(this, welcome, Toast.LENGTH_LONG).show();
        }

        searchBoxView = (EditText) findViewById(R.id.home_search_box);
        Button searchButton = (Button) findViewById(R.id.home_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = searchBoxView.getText().toString().trim();
                // Clears the previous error first, so a valid second search does not leave the old
                // "required" message showing.
                searchBoxView.setError(null);
                // The value was trimmed above, so a box holding only spaces counts as empty and
                // starts no search.
                if (TextUtils.isEmpty(value)) {
                    searchBoxView.setError(getString(R.string.error_field_required));
                    searchBoxView.requestFocus();
                } else {
                    Intent shop = new Intent(getApplicationContext(), ShopDetailActivity.class);
                    // ShopDetailActivity reads this key and treats the value as a shop id or !tag.
                    shop.putExtra("login_search_box_value", value);
                    startActivity(shop);
                }
            }
        });

        openOnClick(R.id.home_my_orders, new Intent(getApplicationContext(), MyOrderActivity.class));
        openOnClick(R.id.home_order_history, new Intent(getApplicationContext(), MyOrderHistoryActivity.class));
        openOnClick(R.id.home_cart, new Intent(getApplicationContext(), MyShoppingCartActivity.class));
        openOnClick(R.id.home_regular_list, new Intent(getApplicationContext(), RegularListActivity.class));
        openOnClick(R.id.home_khata, new Intent(getApplicationContext(), KhataActivity.class));
        openOnClick(R.id.home_khata_recharge, new Intent(getApplicationContext(), KhataRechargeActivity.class));
        // Both visit buttons open VisitsActivity; the "type" extra, "visits" or "visitors", is the
        // only difference between them.
        openOnClick(R.id.home_visits, new Intent(getApplicationContext(), VisitsActivity.class).putExtra("type", "visits"));
        openOnClick(R.id.home_visitors, new Intent(getApplicationContext(), VisitsActivity.class).putExtra("type", "visitors"));
        openOnClick(R.id.home_service_requests, new Intent(getApplicationContext(), ServiceRequestActivity.class));
        openOnClick(R.id.home_profile, new Intent(getApplicationContext(), UserProfileActivity.class));
    }

    /**
     * Wires one button to start the given intent; the Intent is built once in onCreate and
     * captured by the listener.
     */
    private void openOnClick(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a copy of the template on each click, so the template object itself is
                // never passed to startActivity.
                startActivity(new Intent(intent));
            }
        });
    }

    /**
     * Starts a new HomeActivity even from the home screen itself; no intent flags are set.
     */
    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }
}
