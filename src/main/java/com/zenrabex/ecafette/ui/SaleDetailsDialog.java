/*
 * Shows a single sale in a bottom sheet: the receipt number, the date when present, the total in
 * FCFA with French number formatting, and the line items in a list.
 */
package com.zenrabex.ecafette.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.adapters.SaleItemsAdapter;
import com.zenrabex.ecafette.models.Sale;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one sale as a bottom sheet; the sale is passed in the constructor and kept in the
 * arguments, so the sheet comes back when the system recreates it.
 */
public class SaleDetailsDialog extends BottomSheetDialogFragment {

    private Sale sale;
    private NumberFormat currencyFormat;
    private SimpleDateFormat dateFormat;

    /**
     * The fragment framework needs this constructor to recreate the sheet. It sets no arguments,
     * so onCreateView would fail in requireArguments if this constructor were used directly.
     */
    public SaleDetailsDialog() {
    }

    public SaleDetailsDialog(Sale sale) {
        Bundle args = new Bundle();
        // The sale is stored as Gson JSON text in the Bundle; onCreateView rebuilds a new Sale
        // from it, so the object passed in is not kept.
        args.putString("sale", new Gson().toJson(sale));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sale_details, container, false);
        sale = new Gson().fromJson(requireArguments().getString("sale"), Sale.class);

        // French formatting groups thousands with a space, so a total of 12500 shows as 12 500
        // FCFA, and any decimals use a comma.
        currencyFormat = NumberFormat.getInstance(Locale.FRANCE);
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView tvReceiptNumber = view.findViewById(R.id.tvReceiptNumber);
        TextView tvDate = view.findViewById(R.id.tvDate);
        TextView tvTotalAmount = view.findViewById(R.id.tvTotalAmount);
        RecyclerView rvItems = view.findViewById(R.id.rvItems);

        tvReceiptNumber.setText("Reçu #" + sale.getReceiptNumber());

        // Without a creation date, the date view keeps its layout text.
        if (sale.getCreatedAt() != null) {
            tvDate.setText(dateFormat.format(sale.getCreatedAt()));
        }

        tvTotalAmount.setText(currencyFormat.format(sale.getTotalAmount()) + " FCFA");

        SaleItemsAdapter itemsAdapter = new SaleItemsAdapter();
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        rvItems.setAdapter(itemsAdapter);

        // A null item list leaves the adapter empty rather than passing null to it.
        if (sale.getItems() != null) {
            itemsAdapter.updateItems(sale.getItems());
        }
    }
}
