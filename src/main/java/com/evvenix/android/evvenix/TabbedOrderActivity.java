/*
 * Opens the order details screen. It makes the toolbar the action bar with its title hidden, and
 * adds SummaryFragment to the container on first creation. The logo handler goes to HomeActivity.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Order details. Hosts SummaryFragment, which reads "order_code" and "type" from this activity's
 * intent.
 */
public class TabbedOrderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed_order);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // On a re-creation the fragment manager restores the fragment by itself, so adding it
        // again here would stack a second SummaryFragment over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tabbed_order_container, SummaryFragment.newInstance(0, "Summary"))
                    .commit();
        }
    }

    /**
     * Has the signature of an android:onClick handler. The view is not read, and each tap starts a
     * new HomeActivity.
     */
    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }
}
