/*
 * Lists workers one per row, with current and average hashrate, the change since the previous
 * reading, and a red background for workers that report no hashrate. setWorkers copies and sorts
 * the workers before a full rebind, and WorkerHolder.bind picks a unit prefix from the current
 * hashrate and formats every figure with it.
 */
package com.evvofen.v.miningobserver2.view.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.ItemWorkerBinding;
import com.evvofen.v.miningobserver2.model.Worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WorkerAdapter extends RecyclerView.Adapter<WorkerAdapter.WorkerHolder> {

    private final List<Worker> workers;
    private final String unitLabel;
    private final String kiloLabel;
    private final String megaLabel;
    private final String gigaLabel;
    private final String teraLabel;

    public WorkerAdapter(Resources resources) {
        this.workers = new ArrayList<>();
        unitLabel = resources.getString(R.string.unit);
        kiloLabel = resources.getString(R.string.k);
        megaLabel = resources.getString(R.string.m);
        gigaLabel = resources.getString(R.string.g);
        teraLabel = resources.getString(R.string.t);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        holder.bind(workers.get(position));
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new WorkerHolder(ItemWorkerBinding.inflate(inflater, parent, false));
    }

    public void setWorkers(Collection<Worker> workers) {
        this.workers.clear();
        this.workers.addAll(workers);
        // Uses Worker's own compareTo, so rows follow that ordering and not the order the workers
        // were passed in.
        Collections.sort(this.workers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class WorkerHolder extends RecyclerView.ViewHolder {

        ItemWorkerBinding binding;

        public WorkerHolder(ItemWorkerBinding itemView) {
            super(itemView.getRoot());

            this.binding = itemView;
        }

        public void bind(Worker item) {
            // Scale the hashrate to the largest fitting unit prefix
            String unit = " ";
            double value = item.getHashrate();
            long divider = 1;
            // The prefix follows the current hashrate only; 5000 picks divider 1000 and the kilo
            // label, giving 5.00.
            if (value >= 1000000000000D) {
                divider = 1000000000000L;
                unit += teraLabel;
            } else if (value >= 1000000000D) {
                divider = 1000000000L;
                unit += gigaLabel;
            } else if (value >= 1000000D) {
                divider = 1000000L;
                unit += megaLabel;
            } else if (value >= 1000D) {
                divider = 1000L;
                unit += kiloLabel;
            }

            String hashrate = String.format(Locale.getDefault(), "%.2f", (value / divider)) + unit + unitLabel;
            // The average reuses the current hashrate's divider and prefix, so a current 5000 and
            // an average of 3000000 read as 3000.00 with the kilo label.
            String avgHashrate = String.format(Locale.getDefault(), "%.2f", (item.getAvgHashrate() / divider)) + unit + unitLabel;

            // Rounded half-up to two decimals in the same unit and then held as a float; 5000 now
            // and 4500 before give 0.5, shown as "+0.5".
            float diff = new BigDecimal((item.getHashrate() - item.getPrevHashrate()) / divider).setScale(2, RoundingMode.HALF_UP).floatValue();
            if (diff > 0) {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                binding.difference.setText("+" + diff);
            } else if (((diff != 0f)) && (item.getPrevHashrate() != 0d)) {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                binding.difference.setText(String.valueOf(diff));
            } else {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_middle, 0);
                binding.difference.setText("0.0");
            }

            binding.title.setText(item.getName());
            binding.hashrate.setText(hashrate);
            binding.avgHashrate.setText(avgHashrate);
            // A zero or negative hashrate paints the row red; a reused row loses that red.
            if (item.getHashrate() <= 0d) {
                binding.getRoot().setBackgroundResource(R.color.red_transparent);
            } else {
                binding.getRoot().setBackgroundResource(0);
            }
        }
    }
}
