/*
 * Offers three fixed donation products through in-app billing via IabHelper. onCreate starts the
 * helper's async setup. On success, an inventory query disables buttons for products already
 * owned, and a chained second query fetches product details to relabel the buttons with store
 * prices. A click stores the chosen product in currentSKU and starts the purchase flow. The result
 * returns through onActivityResult, which passes it to the helper, and the helper then calls
 * mPurchaseFinishedListener to disable the bought button. onDestroy disposes the helper and sets
 * mHelper to null, which the setup callback and onActivityResult check.
 */
package com.md.mdmusic.appfree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.md.mdmusic.appfree.Model.MyTheme;
import com.md.mdmusic.appfree.util_in_app.IabHelper;
import com.md.mdmusic.appfree.util_in_app.IabResult;
import com.md.mdmusic.appfree.util_in_app.Inventory;
import com.md.mdmusic.appfree.util_in_app.Purchase;

import java.util.ArrayList;
import java.util.List;

public class ActivityDonation extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "myLog_ActivityDonation";

    private IabHelper mHelper;

    /**
     * Product ids. The same three strings are used to query ownership, fetch prices, launch
     * purchases and match purchase results.
     */
    private static final String SKU1 = "donate_mdmusic_1";
    private static final String SKU3 = "donate_mdmusic_3";
    private static final String SKU5 = "donate_mdmusic_5";
    private Button btn_donate1, btn_donate3, btn_donate5;
    private Context context;
    /**
     * Empty until a donate button is clicked; launchPurchase returns without doing anything while
     * it is empty.
     */
    private String currentSKU = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MyTheme myTheme = new MyTheme(this);
        setTheme(myTheme.StyleMain());
        setContentView(R.layout.activity_donation);

        context = this;

        // Tool bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        btn_donate1 = (Button) findViewById(R.id.btn_donate1);
        btn_donate1.setOnClickListener(this);
        btn_donate3 = (Button) findViewById(R.id.btn_donate3);
        btn_donate3.setOnClickListener(this);
        btn_donate5 = (Button) findViewById(R.id.btn_donate5);
        btn_donate5.setOnClickListener(this);

        // Fixed dollar labels shown until the price query succeeds and replaces them; if that
        // query fails, they remain.
        btn_donate1.setText(getString(R.string.donate) + " $1");
        btn_donate3.setText(getString(R.string.donate) + " $3");
        btn_donate5.setText(getString(R.string.donate) + " $5");


        final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // Setup is asynchronous, and the inventory query is started only from its success branch,
        // because the helper cannot query before setup finishes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    // Have we been disposed of in the meantime? If so, quit.
                    Log.d(TAG, "In-app Billing is set up OK");

                    if (mHelper != null) {
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.e(TAG, "Error Query Purchased Items: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the three donate buttons and cancel are handled; any other view id is ignored.
        switch (view.getId()) {
            case R.id.btn_donate1:
                currentSKU = SKU1;
                launchPurchase();
                break;

            case R.id.btn_donate3:
                currentSKU = SKU3;
                launchPurchase();
                break;

            case R.id.btn_donate5:
                currentSKU = SKU5;
                launchPurchase();
                break;

            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    // Menu ------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes the activity but still returns the superclass result.
        if (menuItem.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(menuItem);
    }

    // IN-APP PURCHASE ------------------------------------------------------------------------------
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d(TAG, "Error mGotInventoryListener: " + result);
            } else {
                // update the UI

                boolean purchasedSKU1 = inventory.hasPurchase(SKU1);
                boolean purchasedSKU3 = inventory.hasPurchase(SKU3);
                boolean purchasedSKU5 = inventory.hasPurchase(SKU5);

                // An owned product's button is disabled, so each product can be bought only once
                // from this screen.
                if (purchasedSKU1) {
                    btn_donate1.setEnabled(false);
                }

                if (purchasedSKU3) {
                    btn_donate3.setEnabled(false);
                }

                if (purchasedSKU5) {
                    btn_donate5.setEnabled(false);
                }

                // The second query passes true to request product details for these ids, with no
                // subscription ids.
                List<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add(SKU1);
                additionalSkuList.add(SKU3);
                additionalSkuList.add(SKU5);

                try {
                    // Started from inside the first query's callback because the helper runs one
                    // async operation at a time. Starting another while one is running throws
                    // IabAsyncInProgressException, which is only logged here.
                    mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener); // mQueryFinishedListener is the query listener
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(TAG, "Error Query Items Available for Purchase: " + e.getMessage());
                }
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d(TAG, "Error mQueryFinishedListener: " + result);
            } else {
                // update the UI
                String itemPrice1 = inventory.getSkuDetails(SKU1).getPrice();
                String itemPrice3 = inventory.getSkuDetails(SKU3).getPrice();
                String itemPrice5 = inventory.getSkuDetails(SKU5).getPrice();

                btn_donate1.setText(getString(R.string.donate) + " " + itemPrice1);
                btn_donate3.setText(getString(R.string.donate) + " " + itemPrice3);
                btn_donate5.setText(getString(R.string.donate) + " " + itemPrice5);
            }
        }
    };


    private void launchPurchase() {
        if (currentSKU.isEmpty()) return;

        // The payload joins the device's ANDROID_ID and the product id with an underscore, for
        // example "<id>_donate_mdmusic_3".
        String developerPayload = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // The purchase result arrives in onActivityResult, which must forward it to the helper
            // before this listener is called. Exceptions from the launch are only logged.
            mHelper.launchPurchaseFlow(this, currentSKU, 7007, mPurchaseFinishedListener, developerPayload + "_" + currentSKU);
        } catch (Exception e) {
            Log.e(TAG, "Error launchPurchase: " + e.getMessage());
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
            } else {
                // update UI now

                if (purchase.getSku().equals(SKU1)) {
                    btn_donate1.setEnabled(false);
                } else if (purchase.getSku().equals(SKU3)) {
                    btn_donate3.setEnabled(false);
                } else if (purchase.getSku().equals(SKU5)) {
                    btn_donate5.setEnabled(false);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        try {
            if (mHelper != null) mHelper.dispose();
            // Nulled even if dispose was skipped, so later callbacks and onActivityResult see no
            // helper and return early.
            mHelper = null;
        } catch (Exception e) {
            Log.e(TAG, "onDestroy error=" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
