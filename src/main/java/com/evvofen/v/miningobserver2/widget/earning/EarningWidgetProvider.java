/*
 * Shows the summed BTC and USD earnings of the active wallets in a home-screen widget, along with
 * the time of the last data update. onUpdate reads the font sizes from the default shared
 * preferences into fields. A background thread then opens the Room database and rebuilds every
 * widget through updateWidget, which reads those fields, so loadTextSizes has to run first. A tap
 * sends an update broadcast back to onReceive, which puts the tapped widget into its loading look
 * and starts UpdateDataService. An error broadcast switches a widget to the error text instead.
 */
package com.evvofen.v.miningobserver2.widget.earning;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.room.Room;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.service.UpdateDataService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Виджет общей информации по кошелькам
 */

public class EarningWidgetProvider extends AppWidgetProvider {

    /**
     * Formats only the time of day, so a timestamp from an earlier day shows no date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    //Размер шрифта в виджете
    private int headerTextSize, textSize, footerTextSize;

    //обновление всех виджетов
    private void updateAllWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // A new database handle is built for each refresh on the worker thread started in
        // onUpdate, because Room rejects queries on the main thread by default.
        AppDatabase database = Room.databaseBuilder(context, AppDatabase.class, "database").build();

        // Every widget reads the same wallets again through the DAO; an empty id array still opens
        // and closes the database.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, database.getWalletDao());
        }
        database.close();
    }

    //вывод на случай ошибки
    private void showErrorState(Context context, int appWidgetId){
        // Only the changed views are set here, and partiallyUpdateAppWidget merges them into what
        // the widget already shows, so the amounts and the tap intent stay.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_earning);
        views.setTextViewText(R.id.widget_last_update, context.getString(R.string.loading_error));
        views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.VISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    //вывод во время обновления данных
    private void showLoadingState(Context context, int appWidgetId){
        // A 50 ms buzz confirms the tap; getSystemService may return null, hence the check.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(50);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_earning);
        // The progress indicator is shown and the logo hidden until the finally block of
        // updateWidget or showErrorState swaps them back.
        views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.INVISIBLE);
        views.setTextViewText(R.id.widget_last_update, context.getString(R.string.loading));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    //размеры шрифта
    private void loadTextSizes(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preferences are stored as strings and parsed, so a value that is not a whole number
        // throws NumberFormatException out of onUpdate before the worker thread starts; the
        // defaults are 10 sp for the header and body and 9 sp for the footer.
        headerTextSize = Integer.parseInt(sp.getString("WIDGET_HEADER_SIZE", "10"));
        textSize = Integer.parseInt(sp.getString("WIDGET_TEXT_SIZE", "10"));
        footerTextSize = Integer.parseInt(sp.getString("WIDGET_FOOTER_SIZE", "9"));
    }

    //самое главное - обновление виджета
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId, WalletDao walletDao) {

        //объекты разметки для текущего виджета
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_earning);

        //Создаем интент для обновления данных по касанию
        Intent presetsIntent = new Intent(context, EarningWidgetProvider.class);
        // The action must match the string checked in onReceive. Using appWidgetId as the
        // request code keeps a separate PendingIntent, with its own extra, for each widget. It is
        // set before the data is read, so a widget whose read failed can still be tapped.
        presetsIntent.setAction("com.example.miningobserver2.service.UPDATE_WIDGETS");
        presetsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, presetsIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_earning_layout, pendingIntent);

        // Both sums start at zero, so an empty wallet list, or one with no active wallets, shows
        // 0.0000 and 0.00.
        float allBTC = 0; // всего в BTC
        float allUSD = 0; // всего доллорах
        try{
            // Any exception from here through the time line skips the remaining text and shows the
            // error text; since updateAppWidget then replaces the whole view, an amount not yet
            // set shows whatever the layout itself holds.
            List<Wallet> wallets = walletDao.getAllWalletsWithDetails(); // список кошельков

            for (Wallet w : wallets) {
                // сложение активных кошельков
                if(w.isActive()){
                    allBTC += w.getEarning().getBtc();
                    allUSD += w.getEarning().getUsd();
                }
            }

            // показатели для всех выбранных кошельков
            views.setTextViewText(R.id.earning_btc, String.format(Locale.getDefault(), "%.4f", allBTC)
                    + " " + context.getString(R.string.btc));
            // The default locale picks the decimal sign, e.g. 0.00123 plus 0.0005 BTC shows
            // 0.0017, or 0,0017 in a ru locale, and a USD sum of 12.3456 shows 12.35.
            views.setTextViewText(R.id.earning_usd, String.format(Locale.getDefault(), "%.2f", allUSD)
                    + " " + context.getString(R.string.usd));
            // Shows the time stored by the DAO as the last update, not the time of this redraw.
            views.setTextViewText(R.id.widget_last_update, dateFormat.format(walletDao.getLastUpdate()));
        }catch (Exception e){
            // обновления при возникновении ошибок при загрузке данных
            views.setTextViewText(R.id.widget_last_update, context.getString(R.string.loading_error));
        }finally {
            // возращение к обычному виду виджета по окончании загрузки
            views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
            // Runs on success and on failure, so the progress indicator never stays visible after
            // this call.
            views.setViewVisibility(R.id.widget_logo, View.VISIBLE);
            // The sizes come from the fields filled by loadTextSizes; without that call they are
            // still zero.
            views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, headerTextSize);
            views.setTextViewTextSize(R.id.widget_last_update, TypedValue.COMPLEX_UNIT_SP, footerTextSize);
            views.setTextViewTextSize(R.id.earning_btc, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.earning_usd, TypedValue.COMPLEX_UNIT_SP, textSize);
            // A full update replaces everything the widget showed before, which is why the tap
            // intent is rebuilt on every call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The custom actions are matched before super, because AppWidgetProvider.onReceive only
        // dispatches the standard widget broadcasts; anything else falls through to it.
        if ("com.example.miningobserver2.service.UPDATE_WIDGETS".equals(action)) {
            // Показать состояние загрузки
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only the widget named in the extra shows the loading state; without the extra the id
            // is INVALID_APPWIDGET_ID.
            showLoadingState(context, appWidgetId);

            //Запускаем обновление данных
            Intent intentService = new Intent(context, UpdateDataService.class);
            // The service gets its own action string, which differs from the one matched above.
            intentService.setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS");
            // From API level 26 (VERSION_CODES.O) an app in the background may not start a plain
            // service, so a foreground start is used, and the service must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
        } else if ("com.example.miningobserver2.service.UPDATE_ERROR".equals(action)) {
            // Показать сообщение об ошибке
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Reacts to a broadcast with the error action, using the widget id from its extra.
            showErrorState(context, appWidgetId);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The font sizes are read below on this thread before the worker starts, and Thread.start
        // makes those field writes visible to the worker, which does the database work.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Загрузка кэшированных параметров
        loadTextSizes(context);
        // Выполнение обновления данных в отдельном потоке
        new Thread(() -> updateAllWidgets(context, appWidgetIds, appWidgetManager)).start();
    }
}
