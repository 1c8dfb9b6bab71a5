/*
 * Builds MainActivity under Robolectric, settles its background work and then checks the empty
 * start state: no wallets, a worker count of "0" and zero totals. After that it walks the whole
 * view tree and prints each visible non-empty text, one per line.
 */
package com.evvofen.v.miningobserver2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher does and reads its main screen. Run alone, it is the start command:
 * it prints every text the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped along with its entire
     * subtree, and empty TextViews add nothing.
     */
    public static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void startsOnTheEmptyWalletList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the activity's worker threads finish and their posts run on the main looper before
        // the views are read.
        TestSupport.settle();
        MainActivity activity = controller.get();

        RecyclerView list = activity.findViewById(R.id.wallet_list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.worker_count)).getText().toString());
        TextView totals = activity.findViewById(R.id.btc_usd_earn);
        // Either decimal separator is accepted, because the numbers follow the default locale.
        assertTrue(totals.getText().toString().matches("0[.,]00000 BTC / 0[.,]00 USD"));

        StringBuilder screen = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), screen);
        System.out.println("Main screen:\n" + screen);
    }
}
