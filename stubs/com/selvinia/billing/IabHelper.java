// Stand-in for the in-app billing service: it answers at once and, unless a test has recorded
// a purchase, unpaid. It never starts an activity, makes no key and checks none.
package com.selvinia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    public IabHelper(Context context, String publicKey) {
    }

    // Test hook: only tests call it. The purchase counts as owned from then on.
    public static synchronized void recordPurchaseForTest(Purchase purchase) {
        recordedPurchases.add(purchase);
    }

    // Test hook: only tests call it.
    public static synchronized void clearPurchasesForTest() {
        recordedPurchases.clear();
    }

    private static synchronized Purchase findPurchase(String sku) {
        for (Purchase purchase : recordedPurchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(recordedPurchases);
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        Purchase purchase = findPurchase(sku);
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
