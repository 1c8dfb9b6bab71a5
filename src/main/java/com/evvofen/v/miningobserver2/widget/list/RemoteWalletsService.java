/*
 * Supplies the rows of the wallet list widget. The system binds this service and asks it for a
 * factory. The factory's onCreate creates the empty list and caches the unit labels.
 * onDataSetChanged reads the row text size and reloads the active wallets from the Room database,
 * and getViewAt turns one wallet into a row. Each row shows the summed hashrate of its workers
 * scaled to a unit prefix, the change from the previous hashrate with an arrow, and the unpaid
 * balance.
 */
package com.evvofen.v.miningobserver2.widget.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.miningobserver2.model.db.AppDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * фабрика адаптера для отображения в списке
 */

public class RemoteWalletsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory per request, built on the application context.
        return new WalletsFactory(this.getApplicationContext());
    }

/**
 * фабрика адаптера для списка
 */

    class WalletsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Created in onCreate, so it is not null when the later callbacks run; onDataSetChanged
         * refills it in place.
         */
        private List<Wallet> wallets; // массив кошельков
        private int textSize;

        /**
         * Looked up once in onCreate and appended to every formatted hashrate.
         */
        private String unitLabel, kiloLabel, megaLabel, gigaLabel, teraLabel;

        public WalletsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            wallets = new ArrayList<>();

            unitLabel = context.getString(R.string.unit);
            kiloLabel = context.getString(R.string.k);
            megaLabel = context.getString(R.string.m);
            gigaLabel = context.getString(R.string.g);
            teraLabel = context.getString(R.string.t);
        }

        @Override
        public void onDataSetChanged() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Parsed outside the try below, so a non-numeric value throws out of this method.
            textSize = Integer.parseInt(sp.getString("WIDGET_TEXT_SIZE", "10"));

            // The system calls this method on a worker thread where synchronous work is allowed,
            // so the database can be queried directly.
            AppDatabase database = Room.databaseBuilder(context, AppDatabase.class, "database").build();

            try{
                // The list is cleared first, so if the query throws, the exception is swallowed
                // and the widget shows an empty list until the next reload.
                wallets.clear();
                wallets.addAll(database.getWalletDao().getActiveWalletsWithDetails());
            }catch (Exception ignore){

            }finally {
                // Closed whether or not the query succeeded.
                database.close();
            }
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return wallets.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The system only asks for positions below getCount.
            Wallet w = wallets.get(position);
            //установка данных
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

            double curHash = 0d, prevHash = 0d;
            // A wallet with no workers leaves both sums at zero.
            List<Worker> workers = new ArrayList<>(w.getWorkers().values());
            for (Worker worker: workers) {
                prevHash += worker.getPrevHashrate();
                curHash += worker.getHashrate();
            }

            long differ;
            String units;
            // The divisor comes from the current sum alone, e.g. 2,500,000 gives 1,000,000 and the
            // mega label, shown as 2.5 followed by that label and the unit label; below 1000 the
            // divisor is 1 and only a space comes before the unit label.
            if(curHash >= 1000d*1000d*1000d*1000d){
                differ = 1000L*1000L*1000L*1000L;
                units = " " + teraLabel;
            }else if(curHash >= 1000d*1000d*1000d){
                differ = 1000L*1000L*1000L;
                units = " " + gigaLabel;
            }else if(curHash >= 1000d*1000d) {
                differ = 1000L*1000L;
                units = " " + megaLabel;
            }else if(curHash >= 1000d) {
                differ = 1000L;
                units = " " + kiloLabel;
            }else{
                differ = 1L;
                units = " ";
            }
            String currentHashrate = String.format(Locale.getDefault(), "%.1f", curHash/differ) + units + unitLabel;

            int icon;
            // The change is divided by the same divisor and rounded half-up to one decimal, e.g. a
            // current 2.5 M and a previous 2.0 M give +0.5 with the up arrow, and a previous 3.04
            // M gives -0.5 with the down arrow; changes under 0.05 of the unit round to zero and
            // get the middle arrow.
            float difference = new BigDecimal((curHash - prevHash)/differ).setScale(1, RoundingMode.HALF_UP).floatValue();
            String differenceString;
            if(difference > 0d){
                // Joining a float to a string ignores the locale, so this text always uses a dot,
                // unlike the hashrate.
                differenceString = "+" + difference;
                icon = R.drawable.arrow_up;
            }  else if (difference == 0d || prevHash == 0d){
                // A zero previous sum only reaches this branch when the rounded change is not
                // positive; a positive change with no previous value still takes the up branch.
                differenceString = "0.0";
                icon = R.drawable.arrow_middle;
            } else {
                differenceString = String.valueOf(difference);
                icon = R.drawable.arrow_down;
            }

            // Fewer decimals as the balance grows: five below 10, three from 10 and two from 100,
            // e.g. 12.345678 shows 12.346.
            String format = "%.5f";
            if(w.getUnpaid() >= 100d){
                format = "%.2f";
            }else if(w.getUnpaid() >= 10d) {
                format = "%.3f";
            }
            String averageIncomeString = String.format(Locale.getDefault(), format, w.getUnpaid()) + " " + w.getParam().getCoinName();

            if(w.isActive()){
                rv.setTextColor(R.id.name, getResources().getColor(R.color.deep_orange_accent_2));
            }else{
                rv.setTextColor(R.id.name, getResources().getColor(R.color.grey_lighten_1));
            }

            rv.setTextViewText(R.id.name, w.getName());
            rv.setTextViewText(R.id.hashrate, currentHashrate);
            // The arrow is set as the right-hand drawable, and the zeros leave the other sides
            // empty.
            rv.setTextViewCompoundDrawables(R.id.difference, 0, 0, icon, 0);
            rv.setTextViewText(R.id.difference, differenceString);
            rv.setTextViewText(R.id.unpaid, averageIncomeString);
            rv.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);
            rv.setTextViewTextSize(R.id.hashrate, TypedValue.COMPLEX_UNIT_SP, textSize);
            rv.setTextViewTextSize(R.id.difference, TypedValue.COMPLEX_UNIT_SP, textSize);
            rv.setTextViewTextSize(R.id.unpaid, TypedValue.COMPLEX_UNIT_SP, textSize);
            //заполнение Intent
            Intent itemIntent = new Intent();
            // A row without a fill-in intent would not fire the template set by
            // ListWidgetProvider, and this empty one adds nothing to it.
            rv.setOnClickFillInIntent(R.id.widget_list_item_layout, itemIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the system use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
