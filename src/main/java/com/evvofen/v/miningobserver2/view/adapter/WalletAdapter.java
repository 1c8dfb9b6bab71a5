/*
 * Shows one list row per wallet with its name, total hashrate, change since the previous reading,
 * unpaid balance and an on/off switch. setWallets fills the adapter's own list and rebinds
 * everything, and WalletHolder.bind sums each wallet's workers, scales the total to a unit prefix
 * and fills the row. Taps on the switch or the row and long presses go to the WalletActions
 * listener given at construction; a switch tap also flips the wallet's active flag in place.
 */
package com.evvofen.v.miningobserver2.view.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.ItemWalletBinding;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.v.miningobserver2.view.WalletActions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletHolder> {

    private final List<Wallet> wallets;
    private final int activeColor;
    private final int inactiveColor;
    private final String unitLabel;
    private final String kiloLabel;
    private final String megaLabel;
    private final String gigaLabel;
    private final String teraLabel;
    private final WalletActions listener;

    public WalletAdapter(Resources resources, WalletActions listener) {
        this.wallets = new ArrayList<>();
        this.listener = listener;
        unitLabel = resources.getString(R.string.unit);
        kiloLabel = resources.getString(R.string.k);
        megaLabel = resources.getString(R.string.m);
        gigaLabel = resources.getString(R.string.g);
        teraLabel = resources.getString(R.string.t);
        activeColor = resources.getColor(R.color.grey_lighten_2);
        inactiveColor = resources.getColor(R.color.grey_darken_1);
    }

    @Override
    public void onBindViewHolder(WalletHolder holder, int position) {
        holder.bind(wallets.get(position));
    }

    @Override
    public WalletHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new WalletHolder(ItemWalletBinding.inflate(inflater, parent, false));
    }

    /**
     * Copies the wallets rather than keeping the caller's collection, so later changes to it show
     * only after another call. Row order follows the collection's iteration order, and an empty
     * collection leaves no rows.
     */
    public void setWallets(Collection<Wallet> wallets) {
        this.wallets.clear();
        this.wallets.addAll(wallets);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    class WalletHolder extends RecyclerView.ViewHolder {

        ItemWalletBinding binding;

        public WalletHolder(ItemWalletBinding itemView) {
            super(itemView.getRoot());

            this.binding = itemView;
        }

        /**
         * Changes the Wallet object itself and tells the listener, but does not rebind this row,
         * so the switch icon and colors change only when the adapter binds it again.
         */
        private void onToggleClick(Wallet item, View view) {
            item.setActive(!item.isActive());
            listener.onWalletToggled(item);
        }

        /**
         * A plain click reports the wallet id to onWalletClicked.
         */
        private void onItemClick(Wallet item, View view) {
            listener.onWalletClicked(item.getId());
        }

        /**
         * Returning true consumes the long press, so the plain click handler does not also run for
         * it.
         */
        private boolean onItemLongClick(Wallet item, View view) {
            listener.onWalletLongClicked(item);
            return true;
        }

        public void bind(Wallet item) {
            // Each worker's current and previous hashrate is added up; a wallet with no workers
            // gives 0 for both and lands in the neutral branch below.
            ArrayList<Worker> workers = new ArrayList<>(item.getWorkers().values());

            double sum = 0;
            double prev = 0;
            for (Worker worker : workers) {
                prev += worker.getPrevHashrate();
                sum += worker.getHashrate();
            }

            // Scale the total hashrate to the largest fitting unit prefix
            String unit = " ";
            // With divider 1 and no prefix, totals under 1000 are shown unscaled; a total of
            // 2500000 takes the mega branch and shows as 2.50.
            long divider = 1;
            if (sum >= 1000000000000D) {
                divider = 1000000000000L;
                unit += teraLabel;
            } else if (sum >= 1000000000D) {
                divider = 1000000000L;
                unit += gigaLabel;
            } else if (sum >= 1000000D) {
                divider = 1000000L;
                unit += megaLabel;
            } else if (sum >= 1000D) {
                divider = 1000L;
                unit += kiloLabel;
            }

            String hashrate = String.format(Locale.getDefault(), "%.2f", (sum / divider)) + unit + unitLabel;
            // The change uses the total's divider so both read in one unit, then is rounded
            // half-up to two decimals; totals of 2500000 now and 2000000 before give 0.5, shown as
            // "+0.5" because Double text drops trailing zeros.
            double diff = new BigDecimal((sum - prev) / divider).setScale(2, RoundingMode.HALF_UP).doubleValue();
            if (diff > 0) {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                binding.difference.setText("+" + diff);
            } else if ((diff != 0.0D) && (prev != 0.0D)) {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                binding.difference.setText(String.valueOf(diff));
            } else {
                binding.difference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_middle, 0);
                binding.difference.setText("0.0");
            }

            String amount;
            // Both branches set the icon and all four text colors, so a recycled row never keeps
            // the look of the wallet it showed before.
            if (!item.isActive()) {
                binding.status.setImageResource(R.drawable.switch_off);
                binding.name.setTextColor(inactiveColor);
                binding.difference.setTextColor(inactiveColor);
                binding.hashrate.setTextColor(inactiveColor);
                binding.unpaid.setTextColor(inactiveColor);
            } else {
                binding.status.setImageResource(R.drawable.switch_on);
                binding.name.setTextColor(activeColor);
                binding.difference.setTextColor(activeColor);
                binding.hashrate.setTextColor(activeColor);
                binding.unpaid.setTextColor(activeColor);
            }

            binding.name.setText(item.getName());
            binding.hashrate.setText(hashrate);

            // Larger balances get fewer decimals: 150 shows as "150.00", 12.5 as "12.500" and 0.3
            // as "0.30000", with the coin name on a second line.
            if (item.getUnpaid() >= 100) {
                amount = "%.2f";
            } else {
                if (item.getUnpaid() >= 10) {
                    amount = "%.3f";
                } else {
                    amount = "%.5f";
                }
            }
            amount = String.format(Locale.getDefault(), amount, Math.abs(item.getUnpaid())) + "\n" + item.getParam().getCoinName();
            binding.unpaid.setText(amount);

            // Listeners are replaced on every bind, so a reused holder acts on the wallet it now
            // shows.
            binding.status.setOnClickListener(view -> onToggleClick(item, view));

            binding.getRoot().setOnClickListener(view -> onItemClick(item, view));

            binding.getRoot().setOnLongClickListener(view -> onItemLongClick(item, view));
        }
    }
}
