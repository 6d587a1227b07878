/*
 * Shows one row per sale with its receipt number, date, total, article count and sync state.
 * updateSales replaces the list with a copy and redraws every row. Tapping a row calls onSaleClick
 * and the print button calls onPrintReceipt, both with the Sale bound to that row. All text and
 * the date format come from Sale's getters; this adapter only adds labels, French digit grouping
 * and " FCFA".
 */
package com.zenrabex.ecafette.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.models.Sale;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Historique des ventes : numéro, date, total, nombre d'articles, état de synchro.
 */
public class SalesHistoryAdapter extends RecyclerView.Adapter<SalesHistoryAdapter.SaleViewHolder> {

    /**
     * The two callbacks are separate: the print button handles its own click, so a tap on it
     * reaches onPrintReceipt rather than onSaleClick.
     */
    public interface OnSaleClickListener {
        void onSaleClick(Sale sale);

        void onPrintReceipt(Sale sale);
    }

    private final OnSaleClickListener listener;
    private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.FRANCE);
    private List<Sale> sales = new ArrayList<>();

    public SalesHistoryAdapter(OnSaleClickListener listener) {
        this.listener = listener;
    }

    public void updateSales(List<Sale> newSales) {
        // newSales must not be null; the copy keeps later changes to the caller's list out of the
        // adapter.
        sales = new ArrayList<>(newSales);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SaleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale_history, parent, false);
        return new SaleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SaleViewHolder holder, int position) {
        Sale sale = sales.get(position);
        holder.tvReceiptNumber.setText("Reçu #" + sale.getReceiptNumber());
        holder.tvDate.setText(sale.getFormattedDate());
        holder.tvTotal.setText(currencyFormat.format(sale.getTotalAmount()) + " FCFA");
        // The count comes from Sale.getItemCount and is shown with "article(s)" for any value,
        // including 0 or 1.
        holder.tvItemCount.setText(sale.getItemCount() + " article(s)");
        // Only two states are shown, because isSynced is a boolean.
        holder.tvSyncStatus.setText(sale.isSynced() ? "Synchronisée" : "Non synchronisée");
        // Both listeners are set again on every bind, so a recycled row always reports the sale it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.onSaleClick(sale));
        holder.btnPrint.setOnClickListener(v -> listener.onPrintReceipt(sale));
    }

    @Override
    public int getItemCount() {
        return sales.size();
    }

    static class SaleViewHolder extends RecyclerView.ViewHolder {
        final TextView tvReceiptNumber;
        final TextView tvDate;
        final TextView tvTotal;
        final TextView tvItemCount;
        final TextView tvSyncStatus;
        final MaterialButton btnPrint;

        SaleViewHolder(View itemView) {
            super(itemView);
            tvReceiptNumber = itemView.findViewById(R.id.tvSaleReceiptNumber);
            tvDate = itemView.findViewById(R.id.tvSaleDate);
            tvTotal = itemView.findViewById(R.id.tvSaleTotal);
            tvItemCount = itemView.findViewById(R.id.tvSaleItemCount);
            tvSyncStatus = itemView.findViewById(R.id.tvSaleSyncStatus);
            btnPrint = itemView.findViewById(R.id.btnPrintReceipt);
        }
    }
}
