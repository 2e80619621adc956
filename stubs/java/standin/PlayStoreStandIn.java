/*
 * Stand-in for the phone's Play Store billing service, the service that the served Play Billing library binds
 * (action com.android.vending.billing.InAppBillingService.BIND in com.android.vending). Google Play's billing is
 * not rebuilt: this binder answers the library's calls of the service's interface
 * (com.android.vending.billing.IInAppBillingService). Billing is supported; a product query is answered from
 * the products that the app's developer entered in the Play Console (the run's data file), in Play's product
 * details format; the user owns no purchases; and a purchase is never taken (BILLING_UNAVAILABLE), so every
 * payment ends unpaid.
 */
package standin;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends Binder {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND", PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, BILLING_UNAVAILABLE = 3;
    /** The interface's calls, by transaction code: isBillingSupported, getPurchases, getBuyIntentExtraParams, isBillingSupportedExtraParams, getPurchasesExtraParams, getSkuDetailsExtraParams. */
    private static final int IS_SUPPORTED = 1, PURCHASES = 4, BUY = 8, IS_SUPPORTED_EXTRA = 10, PURCHASES_EXTRA = 11, DETAILS = 901;

    /** productId → the product as Play's details give it: productId, type (inapp or subs), title, name, description and its offer details */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();

    /** Adds a product from the Play Console's data, in Play's product details format. */
    public void add(String details) throws JSONException {
        JSONObject product = new JSONObject(details);
        products.put(product.getString("productId"), product);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle answer = new Bundle();
        switch (code) {
            case IS_SUPPORTED:
            case IS_SUPPORTED_EXTRA:
                reply.writeNoException();
                reply.writeInt(OK);
                return true;
            case DETAILS:
                // apiVersion, packageName, type, the bundle of asked ids (ITEM_ID_LIST), extra params
                data.readInt();
                data.readString();
                String type = data.readString();
                data.readInt(); // the bundle follows
                Bundle asked = Bundle.CREATOR.createFromParcel(data);
                ArrayList<String> details = new ArrayList<>();
                for (String id : asked.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = products.get(id);
                    if (product != null && product.optString("type").equals(type)) {
                        details.add(product.toString());
                    }
                }
                answer.putInt("RESPONSE_CODE", OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            case PURCHASES:
            case PURCHASES_EXTRA:
                answer.putInt("RESPONSE_CODE", OK);
                for (String list : new String[]{"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
                    answer.putStringArrayList(list, new ArrayList<>());
                }
                break;
            case BUY:
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                answer.putString("DEBUG_MESSAGE", "the Play Store stand-in takes no payment");
                break;
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
