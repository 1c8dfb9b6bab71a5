/*
 * Shows a scrolling list of wallets, fed by RemoteWalletsService, in a home-screen widget, with
 * the time of the last data update beneath it. onUpdate reads the header and footer font sizes
 * from the default shared preferences. A background thread then opens the Room database and
 * rebuilds every widget through updateWidget. updateWidget binds the list to the service, sets the
 * tap intents, writes the time and asks the list to reload. Taps on the layout or on a row send an
 * update broadcast back to onReceive, which shows the loading look and starts UpdateDataService;
 * an error broadcast shows the error text.
 */
package com.evvofen.v.miningobserver2.widget.list;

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
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.service.UpdateDataService;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Виджет ли списка кошельков
 */

public class ListWidgetProvider extends AppWidgetProvider {

    /**
     * Time-only format for the last-update line, so no date is shown.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    //Размер шрифта в виджете
    private int headerTextSize, footerTextSize;

    //обновление всех виджетов
    private void updateAllWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // Built per refresh on the worker thread from onUpdate, because Room rejects main-thread
        // queries by default.
        AppDatabase database = Room.databaseBuilder(context, AppDatabase.class, "database").build();

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, database.getWalletDao());
        }
        database.close();
    }

    //вывод на случай ошибки
    private void showErrorState(Context context, int appWidgetId){
        // Only the changed views are set; the partial update keeps the list binding and tap
        // intents already in place.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_list);
        views.setTextViewText(R.id.widget_last_update, context.getString(R.string.loading_error));
        views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.VISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    //вывод во время обновления данных
    private void showLoadingState(Context context, int appWidgetId){
        // getSystemService may return null, hence the check before the 50 ms buzz.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(50);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_list);
        // The progress indicator is shown and the logo hidden until updateWidget's finally block
        // or showErrorState swaps them back.
        views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.INVISIBLE);
        views.setTextViewText(R.id.widget_last_update, context.getString(R.string.loading));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    //размеры шрифта
    private void loadTextSizes(Context context){
        // The row text size is not read here, because the list factory reads WIDGET_TEXT_SIZE
        // itself on each reload; a non-numeric value throws NumberFormatException out of onUpdate.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        headerTextSize = Integer.parseInt(sp.getString("WIDGET_HEADER_SIZE", "10"));
        footerTextSize = Integer.parseInt(sp.getString("WIDGET_FOOTER_SIZE", "9"));
    }

    //самое главное - обновление виджета
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId, WalletDao walletDao) {

        //объекты разметки для текущего виджета
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_list);
        try{
            // привязка к адаптеру
            Intent adapter = new Intent(context, RemoteWalletsService.class);
            // The launcher binds the service named in this intent to fetch the rows; the binding
            // belongs to the view, so it must be set again on every full update.
            views.setRemoteAdapter(R.id.widget_wallet_list, adapter);

            //Создаем интент для обновления данных по касанию
            Intent updateIntent = new Intent(context, ListWidgetProvider.class);
            updateIntent.setAction("com.example.miningobserver2.service.UPDATE_WIDGETS");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Template for taps on list rows. Rows supply an empty fill-in intent, so a row tap
            // sends this update broadcast as is. appWidgetId as the request code keeps each list
            // widget's own id extra, and the whole layout uses the same PendingIntent.
            PendingIntent widgetUpdateIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, 0);
            views.setPendingIntentTemplate(R.id.widget_wallet_list, widgetUpdateIntent);
            views.setOnClickPendingIntent(R.id.widget_list_layout, PendingIntent.getBroadcast(context, appWidgetId, updateIntent, 0));

            // Shows the DAO's stored update time; if reading it throws, the catch shows the error
            // text, but the binding and intents set above stay in the view.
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
            // Sizes come from the fields set by loadTextSizes and are zero if it has not run.
            views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, headerTextSize);
            views.setTextViewTextSize(R.id.widget_last_update, TypedValue.COMPLEX_UNIT_SP, footerTextSize);
            // A full update replaces all earlier views of this widget, which is why the adapter
            // and intents are rebuilt on each call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Makes the factory's onDataSetChanged read the wallets again; it is sent after
            // updateAppWidget so the list is already bound, and without it the rows stay as last
            // loaded.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_wallet_list);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The custom actions are checked first, since the base onReceive only dispatches the
        // standard widget broadcasts.
        if ("com.example.miningobserver2.service.UPDATE_WIDGETS".equals(action)) {
            // Показать состояние загрузки
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only the widget from the extra shows the loading state, or INVALID_APPWIDGET_ID when
            // the extra is missing.
            showLoadingState(context, appWidgetId);

            //Запускаем обновление данных
            Intent intentService = new Intent(context, UpdateDataService.class);
            // This action string differs from the one matched above.
            intentService.setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS");
            // From API level 26 (VERSION_CODES.O) a background app cannot start a plain service,
            // so a foreground start is used, and the service must then call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
        } else if ("com.example.miningobserver2.service.UPDATE_ERROR".equals(action)) {
            // Показать сообщение об ошибке
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            showErrorState(context, appWidgetId);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The font sizes are read on this thread before the worker starts, and Thread.start makes
        // them visible to the worker, which does the database work.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Загрузка кэшированных параметров
        loadTextSizes(context);
        // Выполнение обновления данных в отдельном потоке
        new Thread(() -> updateAllWidgets(context, appWidgetIds, appWidgetManager)).start();
    }
}
