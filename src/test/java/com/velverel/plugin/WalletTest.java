/*
 * Drives PluginWallet against PlayStore, a billing service bound in place of the store's, and a
 * local server that generates invoices and verifies purchases. wallet() configures the plugin with
 * the server's URLs and a product list, and scripts the invoice replies. leavePurchaseScreen plays
 * the buyer closing each purchase screen and hands the store's result back through the activity.
 * The tests check price lists, the invoice request fields, what the store sells, and how each
 * failure is answered.
 */
package com.velverel.plugin;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStore;

import game.GameTestBase;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends GameTestBase {
    /**
     * Decoded invoice request bodies in arrival order; its size picks which scripted reply goes
     * out.
     */
    private final List<String> invoiceRequests = new ArrayList<String>();
    private PlayStore store;
    /**
     * The last purchase screen seen, so the next wait looks for a new one.
     */
    private ShadowActivity.IntentSenderRequest lastScreen;

    /** Installs the Play Store's billing service, as the host would. */
    private void bindStore() {
        store = new PlayStore(activity);
        Intent bind = new Intent(PlayStore.ACTION_BIND).setPackage(PlayStore.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PlayStore.PACKAGE;
        info.serviceInfo.name = "BillingService";
        // Makes the bind intent resolve to a service; binding it then returns the store.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayStore.PACKAGE, "BillingService"), store);
    }

    /** Sets billing up; the invoice server answers each purchase with the given replies in turn (null: fails). */
    private InterfacePlugin wallet(final String... invoices) throws Exception {
        String url = serve(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Verification always answers success, so no refusal comes from this server.
            if (exchange.getRequestURI().getPath().equals("/verify")) {
                reply(exchange, 200, "success".getBytes());
                return;
            }
            invoiceRequests.add(URLDecoder.decode(body, "UTF-8"));
            // The nth invoice request gets the nth reply; in the first test the fourth purchase
            // gets null, hence a 500 with an empty body.
            String invoice = invoices[invoiceRequests.size() - 1];
            reply(exchange, invoice == null ? 500 : 200, invoice == null ? new byte[0] : invoice.getBytes());
        });
        InterfacePlugin wallet = PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
        // productNames gives display names by position, so gems100 is listed as Gems and gems500
        // under its id.
        wallet.changeConfigs(new JSONObject().put("secret", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA")
                .put("verifyUrl", url + "/verify").put("generateUrl", url + "/generate").put("clientId", 12)
                .put("products", new org.json.JSONArray("['gems100','gems500']"))
                .put("productNames", new org.json.JSONArray("['Gems']")));
        return wallet;
    }

    /** The buyer leaves the store's next purchase screen; the host hands its result back. */
    private Intent leavePurchaseScreen() {
        ShadowActivity.IntentSenderRequest[] screen = new ShadowActivity.IntentSenderRequest[1];
        // A one-element array because the lambda can only assign through it; waits until the
        // activity issues a new intent-sender request.
        waitFor(() -> (screen[0] = shadowOf(activity).getLastIntentSenderRequest()) != lastScreen);
        lastScreen = screen[0];
        // The store decides the screen's outcome, paid or not, and its data is returned for the
        // test to inspect.
        Instrumentation.ActivityResult result = store.purchaseScreenResult();
        activity.onActivityResult(screen[0].requestCode, result.getResultCode(), result.getResultData());
        return result.getResultData();
    }

    @Test
    public void pricesAndPurchasesEndUnpaidOrRefusedAtTheSignatureCheck() throws Exception {
        // With no store bound and no configuration, a price query answers code 1.
        PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet").sendCommand(1, 3, null);
        assertEquals("1 null", result(1));
        bindStore();
        store.listProduct("gems100", "$0.99");
        InterfacePlugin wallet = wallet("INV-1", "INV-2", "{\"invoice\":\"INV-3\",\"product\":\"gems500\"}", null, "INV-5");
        idle();
        wallet.sendCommand(2, 3, null);
        // gems500 has no listed price yet, so its value is empty.
        assertEquals("0 {\"Gems\":\"$0.99\",\"gems500\":\"\"}", result(2));

        wallet.sendCommand(3, 0, new JSONObject("{product:'gems100',itemType:'inapp',uid:'u1',sid:'s1'}"));
        // A second purchase while the first screen is open gets code 2.
        wallet.sendCommand(4, 0, new JSONObject("{product:'gems100'}"));
        assertEquals("2 null", result(4));
        leavePurchaseScreen();
        assertEquals("4 null", result(3));
        // Lookaheads accept the fields in any order.
        assertTrue(invoiceRequests.get(0).matches(
                "(?=.*clientId=12)(?=.*func=google)(?=.*product=gems100)(?=.*uid=u1)(?=.*sid=s1).*"));

        store.setPaid("gems100");
        wallet.sendCommand(5, 0, new JSONObject("{product:'gems100'}"));
        // The store's purchase data carries the invoice as JSON in developerPayload.
        JSONObject bought = new JSONObject(leavePurchaseScreen().getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("{\"invoice\":\"INV-2\"}", bought.getString("developerPayload"));
        assertEquals("4 null", result(5));
        // Without itemType the store sold a one-time ("inapp") purchase.
        assertEquals("[gems100]", store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());

        store.listProduct("gems500", "$4.99");
        store.setPaid("gems500");
        // An invoice reply naming gems500 makes the store sell gems500 although gems100 was asked
        // for.
        wallet.sendCommand(6, 0, new JSONObject("{product:'gems100',itemType:'inapp'}"));
        bought = new JSONObject(leavePurchaseScreen().getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("gems500", bought.getString("productId"));
        assertEquals("{\"invoice\":\"INV-3\"}", bought.getString("developerPayload"));
        assertEquals("4 null", result(6));

        wallet.sendCommand(7, 0, new JSONObject("{product:'gems100'}"));
        // The fourth reply is null, so the server answers 500 and the plugin reports "http error".
        assertEquals("4 {\"reason\":\"http error\"}", result(7));

        // gems100 is already owned: the store is asked again, and lists gems500's price now.
        wallet.sendCommand(8, 0, new JSONObject("{product:'gems100'}"));
        assertEquals("4 null", result(8));
        wallet.sendCommand(9, 3, null);
        assertEquals("0 {\"Gems\":\"$0.99\",\"gems500\":\"$4.99\"}", result(9));
    }

    @Test
    public void aPurchaseRefusedBeforeBillingConnectsDoesNotBlockTheNextOne() throws Exception {
        bindStore();
        InterfacePlugin wallet = wallet((String) null);
        wallet.sendCommand(1, 0, new JSONObject("{product:'gems100'}"));
        // Refused before reaching the invoice server, as the single request counted below shows.
        assertEquals("4 null", result(1));
        wallet.sendCommand(2, 0, new JSONObject("{product:'gems100'}"));
        // The second purchase does reach it and gets the scripted null, a 500.
        assertEquals("4 {\"reason\":\"http error\"}", result(2));
        assertEquals(1, invoiceRequests.size());
    }

    @Test
    public void withoutTheBillingServiceCommandsFail() throws Exception {
        // Configured but with no store bound, a price query fails with code 4 rather than 1.
        wallet().sendCommand(1, 3, null);
        assertEquals("4 null", result(1));
    }
}
