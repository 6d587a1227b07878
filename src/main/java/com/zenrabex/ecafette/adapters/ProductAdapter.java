/*
 * Lists the products on the sale screen and narrows them with a case-insensitive name search.
 * allProducts holds the full list from updateProducts and shownProducts holds what is bound.
 * currentQuery remembers the last published search so that a refreshed list is filtered again with
 * it. The Filter runs matching in the background and publishes the result on the UI thread.
 * Because updateProducts and the Filter both go through matching, they apply the same rule.
 * Tapping a row passes its Product to the listener.
 */
package com.zenrabex.ecafette.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.models.Product;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Liste des produits de l'écran de vente, filtrable par nom (SearchView).
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder>
        implements Filterable {

    public interface OnProductClickListener {
        void onProductClick(Product product);
    }

    private final OnProductClickListener listener;
    private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.FRANCE);
    private List<Product> allProducts = new ArrayList<>();
    private List<Product> shownProducts = new ArrayList<>();
    private CharSequence currentQuery = "";

    public ProductAdapter(OnProductClickListener listener) {
        this.listener = listener;
    }

    public void updateProducts(List<Product> products) {
        // products must not be null; the copy keeps later changes to the caller's list out of the
        // adapter.
        allProducts = new ArrayList<>(products);
        // La recherche en cours reste appliquée à la nouvelle liste
        shownProducts = matching(currentQuery);
        notifyDataSetChanged();
    }

    private List<Product> matching(CharSequence constraint) {
        // The query is trimmed and lower-cased with Locale.ROOT. For example, " Caf " becomes
        // "caf" and matches "Café" via "café". A blank query keeps every product, including those
        // without a name. Any other query drops products with a null name.
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
        List<Product> filtered = new ArrayList<>();
        for (Product product : allProducts) {
            if (query.isEmpty() || (product.getName() != null
                    && product.getName().toLowerCase(Locale.ROOT).contains(query))) {
                filtered.add(product);
            }
        }
        return filtered;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // The position indexes the filtered list, not allProducts.
        Product product = shownProducts.get(position);
        holder.tvName.setText(product.getName());
        holder.tvPrice.setText(currencyFormat.format(product.getPrice()) + " FCFA");
        holder.tvStock.setText("Stock: " + product.getStock());
        // The click listener is replaced on every bind, so a recycled row reports the product it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.onProductClick(product));
    }

    @Override
    public int getItemCount() {
        return shownProducts.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    // Une seule instance, pour que les résultats arrivent dans l'ordre de la saisie
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Product> filtered = matching(constraint);
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint is stored as "", which matching treats as "show everything".
            currentQuery = constraint == null ? "" : constraint;
            // performFiltering always puts the List<Product> from matching into values, so this
            // cast matches what was stored.
            shownProducts = (List<Product>) results.values;
            notifyDataSetChanged();
        }
    };

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvPrice;
        final TextView tvStock;

        ProductViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvProductName);
            tvPrice = itemView.findViewById(R.id.tvProductPrice);
            tvStock = itemView.findViewById(R.id.tvProductStock);
        }
    }
}
