/*
 * Runs UpdateDataService.onHandleIntent for the UPDATE_WIDGETS and UPDATE_WIDGET actions against a
 * local PoolServer. It then checks the stored wallets, the hashrate notification and the widget
 * broadcasts. Wallets are stored through TestSupport before the run and read back with stored()
 * after it, so each assertion sees what the service persisted.
 */
package com.evvofen.v.miningobserver2.service;

import static com.evvofen.v.miningobserver2.TestSupport.offMain;
import static com.evvofen.v.miningobserver2.TestSupport.settle;
import static com.evvofen.v.miningobserver2.TestSupport.store;
import static com.evvofen.v.miningobserver2.TestSupport.stored;
import static com.evvofen.v.miningobserver2.TestSupport.wallet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.evvofen.v.miningobserver2.PoolServer;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.v.miningobserver2.widget.earning.EarningWidgetProvider;
import com.evvofen.v.miningobserver2.widget.list.ListWidgetProvider;
import com.evvofen.v.miningobserver2.widget.wallet.WalletWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background update: every active wallet, the hashrate notification and the widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDataServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service is created through Robolectric so it has a context, but onHandleIntent is called
     * directly through offMain; settle then lets posted main-thread work run.
     */
    private static void run(Intent intent) {
        UpdateDataService service = Robolectric.buildIntentService(UpdateDataService.class, intent).create().get();
        // IntentService runs each intent on its worker thread.
        offMain(() -> {
            service.onHandleIntent(intent);
            return null;
        });
        // Handling one intent leaves the service running for the intents queued behind it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        settle();
    }

    /**
     * Collects the actions of broadcasts addressed explicitly to one receiver class, in send
     * order; broadcasts with no component are skipped.
     */
    private List<String> broadcastsTo(Class<?> receiver) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void updateWidgetsUpdatesActiveWalletsNotifiesFallsAndRefreshesTheWidgets() throws Exception {
        try (PoolServer pool = new PoolServer()) {
            Wallet watched = wallet("A", pool.url(), true);
            // speedPercent 20 sets the threshold. fell drops from 100 to 70, 30%, and is reported;
            // dipped drops to 90, 10%, and is not. stopped is missing from the response and is
            // reported at 0. The new worker at 1500 adds no line.
            watched.setSpeedPercent(20);
            watched.getWorkers().clear();
            watched.getWorkers().put("fell", new Worker("fell", 100, 0, 100));
            watched.getWorkers().put("dipped", new Worker("dipped", 100, 0, 100));
            watched.getWorkers().put("stopped", new Worker("stopped", 50, 0, 50));
            // B is stored inactive, and its unpaid is expected at 1.5, not a value from the pool
            // server.
            store(watched, wallet("B", pool.url(), false));
            // Only addr-A is answered, and the 2 given here comes back as A's unpaid.
            pool.addressPool("addr-A", "[{\"name\":\"fell\",\"hashrate\":70},{\"name\":\"dipped\",\"hashrate\":90},"
                    + "{\"name\":\"new\",\"hashrate\":1500}]", 2, "1600000000:tx:1");

            run(new Intent(app, UpdateDataService.class).setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS"));

            Wallet a = stored().get(0);
            assertEquals(70, a.getWorkers().get("fell").getHashrate(), 0);
            assertEquals(2, a.getUnpaid(), 0);
            assertEquals(1.5, stored().get(1).getUnpaid(), 0);

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = new ArrayList<>();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if ("mo2_notification_id_01".equals(notification.getChannelId())) {
                    posted.add(notification);
                }
            }
            assertEquals(1, posted.size());
            Notification notification = posted.get(0);
            assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("A: hashrate changed"));
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            List<String> text = new ArrayList<>();
            for (CharSequence line : lines) {
                text.add(line.toString());
            }
            // Lines are sorted before comparing because the order of workers in the notification
            // is not fixed.
            text.sort(null);
            assertEquals(List.of("fell: 70.0 H/s (-30.0)", "stopped: 0.0 H/s (-50.0)"), text);

            // Each widget provider must receive exactly one APPWIDGET_UPDATE broadcast.
            for (Class<?> widget : new Class<?>[]{EarningWidgetProvider.class, WalletWidgetProvider.class, ListWidgetProvider.class}) {
                assertEquals(List.of(AppWidgetManager.ACTION_APPWIDGET_UPDATE), broadcastsTo(widget));
            }
        }
    }

    @Test
    public void updateWidgetUpdatesOneWalletOrReportsTheError() throws Exception {
        try (PoolServer pool = new PoolServer()) {
            store(wallet("A", pool.url(), true));
            pool.addressPool("addr-A", "[{\"name\":\"rig1\",\"hashrate\":7}]", 9, "1600000000:tx:1");
            long id = stored().get(0).getId();
            // A wallet widget is created and linked to the stored wallet through the
            // WIDGET_WALLET_ID extra, keyed by its widget id.
            int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WalletWidgetProvider.class, R.layout.widget_wallet);
            Intent intent = new Intent(app, UpdateDataService.class).setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra("WIDGET_WALLET_ID" + widget, id);

            run(intent);
            assertEquals(9, stored().get(0).getUnpaid(), 0);
            // The last broadcast must redraw only this widget id.
            Intent redraw = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
            assertArrayEquals(new int[]{widget}, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

            // With no responses the pool request fails, and the second run sends UPDATE_ERROR to
            // the wallet widget provider without a second update broadcast.
            pool.responses.clear();
            run(intent);
            assertEquals(List.of(AppWidgetManager.ACTION_APPWIDGET_UPDATE, "com.evvofen.v.miningobserver2.service.UPDATE_ERROR"),
                    broadcastsTo(WalletWidgetProvider.class));
        }
    }
}
