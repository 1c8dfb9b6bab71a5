/*
 * Shows estimated earnings for one coin over an hour, day, week, month and year in a dialog as
 * wide as the screen. The caller passes a coin name under "coin_name" and a double array under
 * "earnings" as arguments. onCreateView builds CalcAdapter from them; the adapter derives five
 * rows by scaling the array's first three values, and getView formats each amount through
 * formatAmount. onCreate must run before onResume, since it stores the activity used to read the
 * display width.
 */
package com.evvofen.v.miningobserver2.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Earning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalcDialog  extends androidx.fragment.app.DialogFragment {

    private androidx.fragment.app.FragmentActivity activity;

    /**
     * Trades decimals for size to keep about six significant digits: 123456.7 gives "123457",
     * 12345.67 gives "12345.7" and 1.5 gives "1.50000". Anything below 10, negatives included,
     * uses five decimals.
     */
    private String formatAmount(double value) {
        String amount;
        if (value >= 100000d) {
            amount = String.format(Locale.getDefault(), "%.0f", value);
        } else if (value >= 10000d) {
            amount = String.format(Locale.getDefault(), "%.1f", value);
        } else if (value >= 1000d) {
            amount = String.format(Locale.getDefault(), "%.2f", value);
        } else if (value >= 100d) {
            amount = String.format(Locale.getDefault(), "%.3f", value);
        } else if (value >= 10d) {
            amount = String.format(Locale.getDefault(), "%.4f", value);
        } else {
            amount = String.format(Locale.getDefault(), "%.5f", value);
        }
        return amount;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stretch the dialog to the full screen width
        DisplayMetrics metrics = new DisplayMetrics();
        // activity is assigned in onCreate, so that must run first. The width is the full display width
        // in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = (metrics.widthPixels);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = width;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so the dialog keeps its frame and uses the
        // device default dialog theme without an action bar.
        setStyle(0, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calc, container, false);
        Bundle bundle = getArguments();
        // Without arguments or without the "earnings" key, the list gets no adapter and the dialog
        // opens empty.
        if ((bundle != null) && bundle.containsKey("earnings")) {
            String coinName = bundle.getString("coin_name");
            double[] earnings = bundle.getDoubleArray("earnings");

            ListView calcList = view.findViewById(R.id.calc_list);
            calcList.setAdapter(new CalcAdapter(getActivity(), coinName, earnings));
        }

        return view;
    }

    private class CalcAdapter extends BaseAdapter {

        private final Context context;
        private final String coinName;
        private final List<Earning> earnings;

        CalcAdapter(Context context, String coinName, double[] earnings) {
            this.context = context;
            this.coinName = coinName;

            // Rows: hour, day, week, month, year
            this.earnings = new ArrayList<>();
            // The array is read as per-day figures and needs at least three entries, all scaled
            // alike: 0.48 a day gives 0.02 for the hour, 3.36 for the week, 14.4 for the 30-day
            // month and 175.2 for the year.
            this.earnings.add(new Earning(earnings[0] / 24, earnings[1] / 24, earnings[2] / 24));
            this.earnings.add(new Earning(earnings[0], earnings[1], earnings[2]));
            this.earnings.add(new Earning(earnings[0] * 7, earnings[1] * 7, earnings[2] * 7));
            this.earnings.add(new Earning(earnings[0] * 30, earnings[1] * 30, earnings[2] * 30));
            this.earnings.add(new Earning(earnings[0] * 365, earnings[1] * 365, earnings[2] * 365));
        }

        @Override
        public Earning getItem(int position) {
            return earnings.get(position);
        }

        @Override
        public int getCount() {
            return earnings.size();
        }

        /**
         * Row positions double as ids, which is enough for this fixed five-row list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Earning calc = earnings.get(position);
            CalcRowHolder holder;

            // A fresh row inflates the layout and caches its views in a CalcRowHolder tag, and a
            // recycled row reuses that tag, so findViewById runs once per row view.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_calc, parent, false);
                holder = new CalcRowHolder();

                holder.period = view.findViewById(R.id.period);
                holder.coinName = view.findViewById(R.id.coin_name);
                holder.coin = view.findViewById(R.id.coin);
                holder.btc = view.findViewById(R.id.btc);
                holder.usd = view.findViewById(R.id.usd);

                view.setTag(holder);
            } else {
                holder = (CalcRowHolder) view.getTag();
            }

            // The labels assume the constructor's row order, with position 0 as the hour row and 4
            // as the year row.
            switch (position) {
                case 0:
                    holder.period.setText(context.getString(R.string.hour));
                    break;
                case 1:
                    holder.period.setText(context.getString(R.string.day));
                    break;
                case 2:
                    holder.period.setText(context.getString(R.string.week));
                    break;
                case 3:
                    holder.period.setText(context.getString(R.string.month));
                    break;
                case 4:
                    holder.period.setText(context.getString(R.string.year));
                    break;
            }

            holder.coinName.setText(coinName);
            // Each of the three amounts goes through formatAmount on its own, so each column gets
            // its decimals from its own size.
            holder.coin.setText(formatAmount(calc.getCoin()));
            holder.btc.setText(formatAmount(calc.getBtc()));
            holder.usd.setText(formatAmount(calc.getUsd()));

            return view;
        }

        private class CalcRowHolder {
            TextView period;
            TextView coinName;
            TextView coin;
            TextView btc;
            TextView usd;
        }
    }
}
