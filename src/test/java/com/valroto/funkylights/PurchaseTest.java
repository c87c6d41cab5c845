/*
 * Exercises the buy screen under Robolectric with the test's own billing binder, Billing,
 * registered for bindService. open starts Purchase the way Main's buy icon does. Tests then tap
 * buy buttons and feed results back through onActivityResult, echoing the payload Billing
 * recorded. They check toasts, keys saved in the "purchases" preferences, the result handed to
 * Main and the Tracker log.
 */
package com.valroto.funkylights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** The test's own billing service: answers each buy with its response code, owns the given items. **/
    static class Billing extends IInAppBillingService.Stub {
        /**
         * Response code that each getBuyIntent reply carries; a test sets it before tapping.
         */
        int response;
        /**
         * Developer payload of the last buy request; bought() echoes it back to build a result
         * that matches.
         */
        String payload;
        /**
         * Item names that getPurchases reports as owned; empty until a test adds to it.
         */
        ArrayList<String> owned = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 0 to every support query, whatever the version, package or type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.payload = payload;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", response);
            // The buy intent wraps a bare "buy" action; tests read its launch from the shadow
            // instead of completing it.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            // The whole owned list comes back as one page, and the continuation token is ignored.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            return bundle;
        }
    }

    private final Billing billing = new Billing();

    /** Purchase opened by Main for result, with the test's service bound when bound is set. **/
    private Purchase open(Main main, boolean bound) {
        if (bound) {
            // Ties the com.android.vending/Billing component to this binder. When this is skipped
            // no service answers, and the test expects Purchase to report billing as unsupported.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "Billing"), billing);
        }
        main.findViewById(R.id.ic_purchase_game).performClick();
        ActivityController<Purchase> controller = Robolectric.buildActivity(Purchase.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        // Purchase sees Main as its caller, as it would when started for a result.
        shadowOf(controller.get()).setCallingActivity(main.getComponentName());
        controller.setup();
        // Idles the main looper so work posted during setup runs before the test taps.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent bought(String payload) {
        // bought("abc") gives {"developerPayload":"abc"}, the only field of the purchase data.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"developerPayload\":\"" + payload + "\"}");
    }

    private static String purchase(String key) {
        // Saved value for a key, or null when that item was never recorded.
        return RuntimeEnvironment.getApplication().getSharedPreferences("purchases", 0).getString(key, null);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
    @Test
    public void eachBuyAnswersWithItsToast() {
        Main main = Play.main(1).get();
        click(open(main, false), R.id.tv_remove);
        // With no service bound, this tap shows only the unsupported toast.
        assertEquals(main.getString(R.string.toast_purchase_unsupported), ShadowToast.getTextOfLatestToast());

        Purchase purchase = open(main, true);
        int[] codes = {7, 1, 5};
        // Each response code is paired by index with the toast the test expects for it.
        int[] toasts = {R.string.toast_purchase_owned, R.string.toast_purchase_cancelled, R.string.toast_purchase};
        for (int i = 0; i < codes.length; ++i) {
            billing.response = codes[i];
            click(purchase, R.id.tv_remove);
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Four taps but three events: the tap made with no service sends none.
        assertEquals(Arrays.asList("PURCHASE_BUTTON REMOVE_ADS", "PURCHASE_BUTTON REMOVE_ADS",
                "PURCHASE_BUTTON REMOVE_ADS"), Arrays.asList(ShadowLog.getLogsForTag("Tracker").stream()
                .map(log -> log.msg).toArray()));
    }

    @Test
    public void buyingEverythingIsSavedAndAppliedInMain() {
        Main main = Play.main(1).get();
        Purchase purchase = open(main, true);
        click(purchase, R.id.tv_all);
        // The "all" purchase is launched with request code 1004, which the result below must
        // match.
        assertEquals(1004, shadowOf(purchase).getLastIntentSenderRequest().requestCode);

        // The result carries Billing's recorded payload, so it counts as a purchase made here.
        purchase.onActivityResult(1004, Activity.RESULT_OK, bought(billing.payload));

        assertEquals(billing.payload, purchase("purchases_all"));
        // Buying everything also records hints, under the same payload.
        assertEquals(billing.payload, purchase("purchases_hints"));
        assertEquals(main.getString(R.string.purchase_back_ok),
                ((TextView) purchase.findViewById(R.id.back_button)).getText().toString());
        SharedPreferences levels = main.getSharedPreferences("levels", 0);
        // It also unlocks every level: part 5 reads all open.
        assertEquals(Play.OPEN, levels.getString("levels_part_5", ""));
        Intent result = shadowOf(purchase).getResultIntent();
        assertEquals(3, result.getIntExtra("result", 0));

        // Main gets the result directly; the checks after this show the banner gone and the hint
        // icon on.
        main.onActivityResult(123, shadowOf(purchase).getResultCode(), result);

        assertEquals(0, ((ViewGroup) main.findViewById(R.id.rl_for_ad)).getChildCount());
        assertEquals(R.drawable.ic_hint_on, shadowOf(((ImageView) main.findViewById(R.id.ic_hint_game))
                .getDrawable()).getCreatedFromResId());
        Play.solveLevel1(Play.board(main));
        // Solving level 1 makes Main save progress. Part 2 still reads all open only if Main took
        // in the unlocked levels before saving.
        assertEquals("the unlocked levels were reloaded before Main saved its progress",
                Play.OPEN, levels.getString("levels_part_2", ""));
    }

    @Test
    public void aPurchaseNotMadeHereOrCancelledIsRefused() {
        Purchase purchase = open(Play.main(1).get(), true);
        click(purchase, R.id.tv_hints);

        // A payload other than the one Billing recorded is treated as cancelled.
        purchase.onActivityResult(1003, Activity.RESULT_OK, bought("someone else's"));
        assertEquals(purchase.getString(R.string.toast_purchase_cancelled), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check proves a fresh toast was shown.
        ShadowToast.reset();
        // A cancelled result is refused even with the right payload.
        purchase.onActivityResult(1003, Activity.RESULT_CANCELED, bought(billing.payload));
        assertEquals(purchase.getString(R.string.toast_purchase_cancelled), ShadowToast.getTextOfLatestToast());

        assertNull(purchase("purchases_hints"));
        assertNull(shadowOf(purchase).getResultIntent());
    }

    @Test
    public void restoreAppliesOwnedItemsAndSaysWhenThereAreNone() {
        Purchase purchase = open(Play.main(1).get(), true);
        click(purchase, R.id.tv_restore);
        // With nothing owned, restore shows the no purchases toast.
        assertEquals(purchase.getString(R.string.toast_purchase_no), ShadowToast.getTextOfLatestToast());

        billing.owned.addAll(Arrays.asList("funkylights_adfree", "funkylights_hints"));
        click(purchase, R.id.tv_restore);

        assertEquals(purchase.getString(R.string.toast_purchase_restore), ShadowToast.getTextOfLatestToast());
        // Restoring both items hands Main the same result value, 3, as buying everything.
        assertEquals(3, shadowOf(purchase).getResultIntent().getIntExtra("result", 0));
        assertFalse(purchase("purchases_adfree") == null || purchase("purchases_hints") == null);
    }
}
