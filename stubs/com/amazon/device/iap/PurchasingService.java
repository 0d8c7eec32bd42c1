/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK's PurchasingService. It takes no payment:
 * every purchase answers FAILED with no receipt, purchase updates are an empty successful list,
 * product data is empty. Answers reach the registered listener on the main thread, as the SDK's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    private static RequestId answer(final Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
        return new RequestId();
    }

    public static RequestId getUserData() {
        return answer(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse());
            }
        });
    }

    /**
     * reset is ignored here; in the SDK, true returns every receipt.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse());
            }
        });
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(requestId));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        return answer(new Runnable() {
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse());
            }
        });
    }

    /**
     * Empty here; the SDK tells the store the receipt's fulfillment result.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
