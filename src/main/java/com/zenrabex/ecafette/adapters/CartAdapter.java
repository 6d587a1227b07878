/*
 * Shows the cart lines in a RecyclerView and forwards every user action to a single
 * OnCartItemClickListener. updateCart replaces the list with a copy and redraws all rows.
 * onBindViewHolder fills in the name, the quantity and either "OFFERT" or the formatted total,
 * then wires the free switch and the −, + and remove buttons. The adapter never changes a quantity
 * or the free flag itself; the new state has to come back through updateCart.
 */
package com.zenrabex.ecafette.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.models.CartItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lignes du panier : quantité (−/+), gratuit, retrait.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    /**
     * onUpdateQuantity gets the requested quantity as is: with quantity 1, − sends 0 and + sends
     * 2. No lower bound is applied in this adapter.
     */
    public interface OnCartItemClickListener {
        void onRemoveFromCart(int position);

        void onToggleFree(CartItem item, boolean isFree);

        void onUpdateQuantity(CartItem item, int newQty);
    }

    private final OnCartItemClickListener listener;
    /**
     * The French locale groups thousands and uses a comma for decimals, so 1500.5 prints as "1
     * 500,5" before " FCFA" is appended.
     */
    private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.FRANCE);
    private List<CartItem> items = new ArrayList<>();

    public CartAdapter(OnCartItemClickListener listener) {
        this.listener = listener;
    }

    public void updateCart(List<CartItem> cart) {
        // A null cart shows as empty. Copying means later edits to the caller's list do not show
        // until updateCart is called again.
        items = cart != null ? new ArrayList<>(cart) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        CartItem item = items.get(position);
        holder.tvName.setText(item.getProduct().getName());
        holder.tvQuantity.setText(String.valueOf(item.getQuantity()));
        // A free line shows "OFFERT" in place of its amount, whatever getTotal returns.
        holder.tvTotal.setText(item.isFree() ? "OFFERT" : currencyFormat.format(item.getTotal()) + " FCFA");

        // Le listener est retiré avant setChecked pour ne pas déclencher de bascule au recyclage
        holder.switchFree.setOnCheckedChangeListener(null);
        holder.switchFree.setChecked(item.isFree());
        holder.switchFree.setOnCheckedChangeListener((button, isChecked) ->
                listener.onToggleFree(item, isChecked));

        // The quantity is read from the bound item when the button is clicked, not when the row is
        // bound.
        holder.btnDecrease.setOnClickListener(v -> listener.onUpdateQuantity(item, item.getQuantity() - 1));
        holder.btnIncrease.setOnClickListener(v -> listener.onUpdateQuantity(item, item.getQuantity() + 1));
        // The position is read when the button is clicked, so it stays correct after rows move. It
        // can be RecyclerView.NO_POSITION (-1) while the row is waiting for layout.
        holder.btnRemove.setOnClickListener(v -> listener.onRemoveFromCart(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's seven views once per inflated row, so rebinding does not search the tree
     * again.
     */
    static class CartViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvQuantity;
        final TextView tvTotal;
        final SwitchCompat switchFree;
        final MaterialButton btnDecrease;
        final MaterialButton btnIncrease;
        final MaterialButton btnRemove;

        CartViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCartItemName);
            tvQuantity = itemView.findViewById(R.id.tvCartItemQuantity);
            tvTotal = itemView.findViewById(R.id.tvCartItemTotal);
            switchFree = itemView.findViewById(R.id.switchFree);
            btnDecrease = itemView.findViewById(R.id.btnDecrease);
            btnIncrease = itemView.findViewById(R.id.btnIncrease);
            btnRemove = itemView.findViewById(R.id.btnRemove);
        }
    }
}
