/*
 * Read-only list of the lines of one sale, shown in the detail sheet. Each row shows the product
 * name, "quantity x unit price FCFA" and the line total, with French digit grouping. updateItems
 * copies the list and redraws all rows. The rows have no click handling.
 */
package com.zenrabex.ecafette.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.models.SaleItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lignes d'une vente dans la fiche de détail.
 */
public class SaleItemsAdapter extends RecyclerView.Adapter<SaleItemsAdapter.ItemViewHolder> {

    private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.FRANCE);
    private List<SaleItem> items = new ArrayList<>();

    public void updateItems(List<SaleItem> newItems) {
        // newItems must not be null; the adapter keeps its own copy.
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        SaleItem item = items.get(position);
        // A line with no product object shows "Produit inconnu" instead of failing.
        holder.tvName.setText(item.getProduct() != null ? item.getProduct().getName() : "Produit inconnu");
        // A quantity of 2 at price 1500 reads "2 x 1 500 FCFA".
        holder.tvQuantityPrice.setText(item.getQuantity() + " x " + currencyFormat.format(item.getPrice()) + " FCFA");
        // The line total comes from SaleItem.getTotal and is not recomputed from quantity and
        // price here.
        holder.tvTotal.setText(currencyFormat.format(item.getTotal()) + " FCFA");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvQuantityPrice;
        final TextView tvTotal;

        ItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvItemName);
            tvQuantityPrice = itemView.findViewById(R.id.tvItemQuantityPrice);
            tvTotal = itemView.findViewById(R.id.tvItemTotal);
        }
    }
}
