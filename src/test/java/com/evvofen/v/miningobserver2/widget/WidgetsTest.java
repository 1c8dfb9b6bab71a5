/*
 * Drives the app's home-screen widget providers, the wallet list service and the wallet widget's
 * configuration activity under Robolectric, with PartialUpdateShadow installed so that partial
 * updates reach the views a test reads back. Each test stores wallets through TestSupport, places
 * a widget with addWidget, lets queued work run with settle, and then reads the drawn text through
 * MainFragmentTest.text. The wallet a wallet widget shows is kept in default SharedPreferences
 * under "WIDGET_WALLET_ID" plus the widget id, which the tests check after configuration or write
 * directly. Taps are simulated by calling a provider's onReceive with the tap's intent, and the
 * vibration and the started service are read back from Robolectric's shadows.
 */
package com.evvofen.v.miningobserver2.widget;

import static com.evvofen.v.miningobserver2.TestSupport.offMain;
import static com.evvofen.v.miningobserver2.TestSupport.settle;
import static com.evvofen.v.miningobserver2.TestSupport.store;
import static com.evvofen.v.miningobserver2.TestSupport.stored;
import static com.evvofen.v.miningobserver2.TestSupport.wallet;
import static com.evvofen.v.miningobserver2.view.MainFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.service.UpdateDataService;
import com.evvofen.v.miningobserver2.widget.earning.EarningWidgetProvider;
import com.evvofen.v.miningobserver2.widget.list.ListWidgetProvider;
import com.evvofen.v.miningobserver2.widget.list.RemoteWalletsService;
import com.evvofen.v.miningobserver2.widget.wallet.WalletWidgetConfig;
import com.evvofen.v.miningobserver2.widget.wallet.WalletWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The three home-screen widgets and the wallet widget's configuration screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartialUpdateShadow.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AppWidgetManager: it places widgets and hands back the views each widget
     * id currently shows.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * createWidget places a widget with the given layout and runs the provider's first update;
     * settle then lets the work that update queued finish, so the caller reads finished views.
     */
    private int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        settle();
        return id;
    }

    @Test
    public void earningWidgetSumsActiveWallets() {
        Wallet newest = wallet("B", "http://pool/", false);
        // B is made a minute (60,000 ms) newer than A, so the time asserted last comes from B, an
        // inactive wallet, while the sums come from the active one.
        newest.setLastUpdate(newest.getLastUpdate() + 60_000);
        store(wallet("A", "http://pool/", true), newest);
        View view = widgets.getViewFor(addWidget(EarningWidgetProvider.class, R.layout.widget_earning));
        assertEquals("0.0010 BTC", text(view, R.id.earning_btc));
        assertEquals("30.00 USD", text(view, R.id.earning_usd));
        // The expected time is formatted here with the default locale rather than written out, so
        // it matches in any time zone the test runs in.
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(newest.getLastUpdate()),
                text(view, R.id.widget_last_update));
    }

    @Test
    public void walletWidgetShowsTheWalletItsConfigurationChose() throws InterruptedException {
        // Both wallets are active, so the configuration list should offer two rows.
        store(wallet("A", "http://pool/", true), wallet("B", "http://pool/", true));
        int id = addWidget(WalletWidgetProvider.class, R.layout.widget_wallet);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WalletWidgetConfig> controller = Robolectric.buildActivity(WalletWidgetConfig.class, configure).create();
        RecyclerView list = controller.get().findViewById(R.id.widget_config_list);
        // The list loads on its own thread and reaches the adapter only on the main thread.
        Thread.sleep(500);
        // Only create has run, so the loaded list is still waiting on the main thread and the
        // adapter is empty; it fills once the activity is resumed and settle runs the main looper.
        assertEquals(0, list.getAdapter().getItemCount());
        controller.start().postCreate(null).resume().visible();
        settle();
        // Position 1 is the second stored wallet, B, whose id is checked against the preference
        // below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        long chosen = stored().get(1).getId();
        // A default of -1 makes the assertion fail when no entry was written for this widget id.
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(app).getLong("WIDGET_WALLET_ID" + id, -1));
        // Robolectric hands an explicit broadcast to every receiver whose filter takes its action, so
        // the update the configuration sent is delivered here to its own provider alone.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        // The configuration sent the update as an explicit broadcast naming WalletWidgetProvider.
        assertEquals(WalletWidgetProvider.class.getName(), update.getComponent().getClassName());
        new WalletWidgetProvider().onReceive(app, update);
        settle();
        View view = widgets.getViewFor(id);
        assertEquals("B", text(view, R.id.title));
        // These numbers come from TestSupport's wallet fixture and match the list widget's row
        // below.
        assertEquals("150.0 H/s", text(view, R.id.hashrate));
        assertEquals("1.50000 ETC", text(view, R.id.unpaid));
    }

    @Test
    public void listWidgetRowsAreTheActiveWallets() {
        store(wallet("A", "http://pool/", true), wallet("B", "http://pool/", false));
        // setupService creates the service and runs its onCreate, so onGetViewFactory can be
        // called on it.
        RemoteWalletsService service = Robolectric.setupService(RemoteWalletsService.class);
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(new Intent());
        rows.onCreate();
        offMain(() -> {
            // Android calls onDataSetChanged off the main thread, and offMain runs it the same way
            // here.
            rows.onDataSetChanged();
            return null;
        });
        // Only A is active, so B gets no row.
        assertEquals(1, rows.getCount());
        // getViewAt returns RemoteViews; apply inflates them into a throwaway FrameLayout so their
        // text can be read.
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("A", text(row, R.id.name));
        assertEquals("150.0 H/s", text(row, R.id.hashrate));
        assertEquals("+70.0", text(row, R.id.difference));
        assertEquals("1.50000 ETC", text(row, R.id.unpaid));
    }

    /**
     * Delivers a tap to one widget and checks its immediate effects: the progress view shown, the
     * loading text, a 50 ms vibration and an UpdateDataService start with the expected action.
     * getNextStartedService takes the oldest unread start, so each call checks the start its own
     * tap made.
     */
    private void assertTapShowsLoadingAndStarts(AppWidgetProvider provider, int id, Intent tap, String serviceAction) {
        provider.onReceive(app, tap.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_progress).getVisibility());
        assertEquals(app.getString(R.string.loading), text(view, R.id.widget_last_update));
        // The Vibrator shadow reports the duration of the vibration that was started.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDataService.class.getName(), service.getComponent().getClassName());
        assertEquals(serviceAction, service.getAction());
    }

    @Test
    public void aTapShowsLoadingVibratesAndStartsTheUpdate() {
        // The earning and list widget taps both start the service with this action, while a wallet
        // widget tap starts the single-widget action.
        String all = "com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS";
        assertTapShowsLoadingAndStarts(new EarningWidgetProvider(), addWidget(EarningWidgetProvider.class, R.layout.widget_earning),
                new Intent("com.example.miningobserver2.service.UPDATE_WIDGETS"), all);
        // Robolectric draws a widget on the thread that updates it, and a list's adapter needs the main
        // thread, so this list widget is placed without the provider's own first update.
        assertTapShowsLoadingAndStarts(new ListWidgetProvider(), addWidget(WalletWidgetProvider.class, R.layout.widget_list),
                new Intent("com.example.miningobserver2.service.UPDATE_WIDGETS"), all);
        // The tap carries the wallet id under the same per-widget key the configuration writes.
        int id = addWidget(WalletWidgetProvider.class, R.layout.widget_wallet);
        assertTapShowsLoadingAndStarts(new WalletWidgetProvider(), id,
                new Intent("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET").putExtra("WIDGET_WALLET_ID" + id, 3L),
                "com.evvofen.v.miningobserver2.service.UPDATE_WIDGET");
    }

    @Test
    public void aWalletWidgetStaysDrawnAndTappableWhileLoadingAndAfterAFailedRead() {
        // As a home screen does, a full update replaces the widget's views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // One wallet is stored and its id saved as this widget's choice; onUpdate is then called
        // directly so the widget first shows A before the tap.
        store(wallet("A", "http://pool/", true));
        int id = addWidget(WalletWidgetProvider.class, R.layout.widget_wallet);
        WalletWidgetProvider provider = new WalletWidgetProvider();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("WIDGET_WALLET_ID" + id, stored().get(0).getId()).commit();
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        settle();
        // The tap shows the loading text through a partial update, so the title and the click
        // listener set by the full update must still be there.
        provider.onReceive(app, new Intent("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.loading), text(view, R.id.widget_last_update));
        assertEquals("A", text(view, R.id.title));
        assertTrue(view.findViewById(R.id.widget_wallet_layout).hasOnClickListeners());

        // The wallet is gone: the read fails, and a tap can still try again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("WIDGET_WALLET_ID" + id, 99).commit();
        // The full update now replaces the views again, so the click listener checked below must
        // be set again by the update that shows the error.
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        settle();
        view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.loading_error), text(view, R.id.widget_last_update));
        assertTrue(view.findViewById(R.id.widget_wallet_layout).hasOnClickListeners());
    }

    @Test
    public void aFailedUpdateShowsTheError() {
        int id = addWidget(WalletWidgetProvider.class, R.layout.widget_wallet);
        // UPDATE_ERROR with a widget id sets that widget's last-update text to the loading error.
        new WalletWidgetProvider().onReceive(app, new Intent("com.evvofen.v.miningobserver2.service.UPDATE_ERROR")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(app.getString(R.string.loading_error), text(widgets.getViewFor(id), R.id.widget_last_update));
    }
}
