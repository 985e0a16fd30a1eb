/*
 * Wraps an in-app billing helper as a lazily created singleton that sets up billing, looks up two
 * products and tracks what the user owns. Creation starts asynchronous setup; on success IABsetup
 * is set and getAvailableItems queries product details. Its success handler then calls
 * getPurchasedItems to load the owned-items inventory that hasPurchased and consume read. Purchase
 * launches the buy flow and records a successful HD or clipping purchase in in-memory flags. Each
 * step finishes in a helper callback, so results arrive after the calls that start them return.
 */
package com.sollemex.routeshoot.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseService {

    private IabHelper mHelper;
    private static InAppPurchaseService mInstance;

    private Inventory mInventory;

    private Inventory purchasedItems;

    private boolean busy;

    private boolean clippingBought, hdBought;

    public static String SKU_HD = "unlimited_hd";

    public static String SKU_CLIPPING = "video_clipping";

    private final String TAG = "BILLING";

    private boolean IABsetup = false;

    /**
     * Not synchronized; the first call builds the instance and starts billing setup with
     * MainActivity's context.
     */
    public static InAppPurchaseService getInstance(){
        if(mInstance == null){
            mInstance = new InAppPurchaseService();
        }
        return mInstance;
    }

    private InAppPurchaseService(){
        String base64EncodedPublicKey = Config.getLicenseKey();
        mHelper = new IabHelper(MainActivity.Context, base64EncodedPublicKey);
        // connect() builds its own helper, replacing the one created just above, before starting
        // setup.
        connect();
    }


    private void connect(){
        Log.i("BILLING","inside billing");

        String base64EncodedPublicKey = Config.getLicenseKey();


        busy = true;

        mHelper = new IabHelper(MainActivity.Context,base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result){

                // On failure IABsetup stays false, so Purchase and getPurchasedItems do nothing
                // and hasPurchased returns false.
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    Toast.makeText(MainActivity.Context, R.string.IAPS_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d(TAG, "In-app Billing Fine: " + result);

                IABsetup = true;

                getAvailableItems();

            }

        });

    }


    public void getAvailableItems(){

        busy = true;

        List<String> skuList = new ArrayList<String>();
        skuList.add("unlimited_hd");
        skuList.add("video_clipping");

        // Success stores the details inventory and chains to the owned-items query; failure ends
        // the chain here.
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {

                if (result.isFailure()) {

                    Log.d(TAG,"query failed"+result.getMessage());
                    busy = false;

                } else {
                    Log.i(TAG,"Query successful");
                    mInventory = inventory;
                    Log.i("IAP","Unlimited HD - "+inventory.getSkuDetails("unlimited_hd").getPrice() );
                    Log.i("IAP","Video Clipping - "+inventory.getSkuDetails("video_clipping").getPrice() );
                    getPurchasedItems();
                }

            }

        };
        // The true argument asks for product details of the listed SKUs, not only for owned
        // purchases.
        mHelper.queryInventoryAsync(true, skuList,
                mQueryFinishedListener);

    }

    public void Disconnect(){
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
        busy = false;
    }

    public void Purchase(Activity context, String sku){
        if (IABsetup){
            busy = true;

            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (result.isFailure()) {
                        Log.d(TAG, "Error purchasing: " + result);
                        busy = false;
                        return;
                    }
                    else {
                        // Any other SKU completes without setting a flag; the flags live only in
                        // memory for this instance.
                        if (purchase.getSku().equals(SKU_HD)){
                            hdBought = true;
                        }
                        else if (purchase.getSku().equals(SKU_CLIPPING)){
                            clippingBought = true;
                        }
                    }
                    busy = false;
                }
            };

            // 10001 is the request code for the purchase flow, and the fixed string is passed as
            // its extra payload argument.
            mHelper.launchPurchaseFlow(context, sku, 10001,mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
        }
    }

    public void getPurchasedItems(){
        if (IABsetup){
            busy = true;
            IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {

                    if (result.isFailure()) {
                        Log.d(TAG,"purchase query failed"+result.getMessage());
                        busy = false;
                    } else {
                        Log.d(TAG,"purchase query succsessful");
                        purchasedItems = inventory;
                        busy = false;
                    }
                }
            };

            // Without a SKU list this query loads owned purchases; its result replaces
            // purchasedItems.
            mHelper.queryInventoryAsync(gotInventoryListener);
        }
    }

    public boolean hasPurchased(String sku){
        if (IABsetup){
            // Answers from the owned-items inventory loaded after setup, not from the in-memory
            // purchase flags.
            return purchasedItems.hasPurchase(sku);
        }
        else
            return false;
    }


    public void consume(final String sku){

        busy = true;

        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    // Only the clipping flag is reset on success, whichever SKU was consumed; busy
                    // is cleared either way.
                    clippingBought = false;
                    busy = false;
                }
                else {
                    busy = false;
                }
            }
        };

        // The purchase to consume comes from the owned-items inventory, so that query must have
        // completed.
        mHelper.consumeAsync(purchasedItems.getPurchase(sku), mConsumeFinishedListener);

    }

    public boolean isClippingBought(){
        return clippingBought;
    }

    public boolean isHdBought(){
        return hdBought;
    }

    /**
     * Reports the helper's own in-progress state rather than the busy field.
     */
    public boolean isBusy(){
        return mHelper.isInProgress();
    }
}
