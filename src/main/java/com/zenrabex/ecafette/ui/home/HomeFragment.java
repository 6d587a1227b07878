/*
 * Shows the sales history screen and prints from it over Bluetooth, either one sale's receipt or a
 * summary slip for a chosen period. It gets HomeViewModel, observes its three LiveData streams and
 * switches between loading, list, empty and error panels from the sales-history status. Printing a
 * period takes two steps: the print dialog stores a label, sets printAfterNextLoad and asks the
 * view model to load that range, and the observer's SUCCESS or ERROR branch then clears the flag
 * and either prints or cancels. Both print paths read the printer MAC from "app_prefs" and build
 * the slip inside a lambda handed to printAsync, which also reads shop settings from Room. The
 * result comes back through a main-looper Handler as a toast, shown only if the fragment is still
 * attached.
 */
package com.zenrabex.ecafette.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.adapters.SalesHistoryAdapter;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.databinding.FragmentHomeBinding;
import com.zenrabex.ecafette.models.Sale;
import com.zenrabex.ecafette.models.SaleItem;
import com.zenrabex.ecafette.ui.SaleDetailsDialog;
import com.zenrabex.ecafette.utils.BluetoothPrinterHelper;
import com.zenrabex.ecafette.utils.ReceiptCanvasBuilder;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is valid only between them;
     * observers use the view lifecycle owner so they stop before it becomes null.
     */
    private FragmentHomeBinding binding;
    private HomeViewModel viewModel;
    private SalesHistoryAdapter adapter;
    /**
     * French grouping puts a space-style separator between thousands, so 12500 shows as "12 500
     * FCFA"; used only by code running on the UI thread.
     */
    private NumberFormat currencyFormat;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        // Scoped to this fragment, so the model and its LiveData outlive a view rebuild, but the
        // history is reloaded each time onCreateView runs.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        currencyFormat = NumberFormat.getInstance(Locale.FRANCE);

        // The adapter must exist before the observers can pass data to showSalesList, which calls
        // adapter.updateSales.
        setupRecyclerView();
        setupObservers();
        setupListeners();

        // Charger l'historique des ventes
        viewModel.loadSalesHistory();

        return binding.getRoot();
    }

    private void setupRecyclerView() {
        // A tap on a row opens the details dialog, and the row's print action goes to
        // printReceipt.
        adapter = new SalesHistoryAdapter(new SalesHistoryAdapter.OnSaleClickListener() {
            @Override
            public void onSaleClick(Sale sale) {
                showSaleDetails(sale);
            }

            @Override
            public void onPrintReceipt(Sale sale) {
                printReceipt(sale);
            }
        });

        binding.rvSalesHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvSalesHistory.setAdapter(adapter);
    }

    private void setupObservers() {
        // The view model posts LOADING first, then a SUCCESS or ERROR that may already merge this
        // device's unsynced local sales into the server list.
        viewModel.getSalesHistory().observe(getViewLifecycleOwner(), response -> {
            switch (response.getStatus()) {
                case LOADING:
                    showLoading(true);
                    break;

                case SUCCESS:
                    showLoading(false);
                    // Null and empty data both lead to the empty state, so updateStats only ever
                    // gets a non-empty list.
                    if (response.getData() != null && !response.getData().isEmpty()) {
                        showSalesList(response.getData());
                        updateStats(response.getData());
                    } else {
                        showEmptyState();
                    }
                    // Impression demandée depuis la sélection de période (bouton printer)
                    if (printAfterNextLoad) {
                        // The flag is cleared before printing, so a later pull-to-refresh or retry
                        // does not print again; LOADING leaves it set, so it survives until the
                        // real outcome arrives.
                        printAfterNextLoad = false;
                        // Null data becomes an empty list, so the slip still prints with its
                        // "Aucune vente" line and a zero total.
                        printPeriodReport(response.getData() != null
                                ? response.getData() : new ArrayList<>());
                    }
                    break;

                case ERROR:
                    showLoading(false);
                    showError(response.getMessage());
                    // An ERROR reaches here when the server fails and no local sale falls in the
                    // range, since the view model then posts the server's error unchanged; the
                    // pending print is dropped, not retried.
                    if (printAfterNextLoad) {
                        printAfterNextLoad = false;
                        Toast.makeText(getContext(), "Impression annulée : chargement impossible",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        });

        viewModel.getShowingLocalOnly().observe(getViewLifecycleOwner(), showing -> {
            // True only when the server failed and the list holds nothing but this device's
            // pending sales.
            if (showing != null && showing) {
                Toast.makeText(getContext(),
                        "Hors-ligne : ventes de cet appareil non encore synchronisées",
                        Toast.LENGTH_LONG).show();
            }
        });

        viewModel.getSessionSyncSplit().observe(getViewLifecycleOwner(), split -> {
            // split[0] sums active-session sales with synced or duplicate status, split[1] all
            // others; both are zero without an active session. It is recomputed on each
            // non-LOADING response.
            if (split == null) return;
            binding.tvSessionSynced.setText(currencyFormat.format(split[0]) + " FCFA");
            binding.tvSessionUnsynced.setText(currencyFormat.format(split[1]) + " FCFA");
        });
    }

    private void setupListeners() {
        // Pull-to-refresh
        binding.swipeRefresh.setOnRefreshListener(() -> {
            // loadSalesHistory clears the stored date range, so a pull-to-refresh drops any active
            // filter. The swipe spinner stops at once because progressBar shows the load instead.
            viewModel.loadSalesHistory();
            binding.swipeRefresh.setRefreshing(false);
        });

        // Bouton filtre par date
        binding.btnFilter.setOnClickListener(v -> showDateFilterDialog());

        // Bouton imprimer un bordereau sur une période
        binding.btnPrintPeriod.setOnClickListener(v -> showPrintPeriodDialog());

        // Bouton réessayer
        binding.btnRetry.setOnClickListener(v -> {
            hideError();
            // Retry also reloads without a date filter, whatever range failed.
            viewModel.loadSalesHistory();
        });
    }

    private void showDateFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Filtrer par date");

        // Layout pour sélectionner les dates
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_date_filter, null);
        builder.setView(dialogView);

        DatePicker datePickerStart = dialogView.findViewById(R.id.datePickerStart);
        DatePicker datePickerEnd = dialogView.findViewById(R.id.datePickerEnd);

        builder.setPositiveButton("Filtrer", (dialog, which) -> {
            // DatePicker months start at zero, hence the +1, and %02d pads to yyyy-MM-dd: month
            // index 2 and day 5 give "-03-05". This form sorts as text, which the view model's
            // range check on local sales relies on.
            String startDate = String.format(Locale.FRANCE, "%d-%02d-%02d",
                    datePickerStart.getYear(),
                    datePickerStart.getMonth() + 1,
                    datePickerStart.getDayOfMonth());

            String endDate = String.format(Locale.FRANCE, "%d-%02d-%02d",
                    datePickerEnd.getYear(),
                    datePickerEnd.getMonth() + 1,
                    datePickerEnd.getDayOfMonth());

            // The view model keeps this range, so the local pending sales it merges in are
            // filtered to the same days, both bounds inclusive.
            viewModel.filterByDate(startDate, endDate);
        });

        builder.setNegativeButton("Annuler", null);
        builder.show();
    }

    /** Libellé de la période choisie, conservé entre la sélection et le chargement API. */
    private String pendingPrintPeriodLabel;

    /** Si vrai, la prochaine issue SUCCESS/ERROR déclenche l'impression. */
    private boolean printAfterNextLoad = false;

    private void showPrintPeriodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Imprimer un bordereau de vente");
        builder.setMessage("Choisissez la période à imprimer");

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_date_filter, null);
        builder.setView(dialogView);

        DatePicker datePickerStart = dialogView.findViewById(R.id.datePickerStart);
        DatePicker datePickerEnd = dialogView.findViewById(R.id.datePickerEnd);

        builder.setPositiveButton("Imprimer", (dialog, which) -> {
            String startDate = String.format(Locale.FRANCE, "%d-%02d-%02d",
                    datePickerStart.getYear(), datePickerStart.getMonth() + 1,
                    datePickerStart.getDayOfMonth());
            String endDate = String.format(Locale.FRANCE, "%d-%02d-%02d",
                    datePickerEnd.getYear(), datePickerEnd.getMonth() + 1,
                    datePickerEnd.getDayOfMonth());

            // The label is kept in a field because printing happens later, in the observer. It
            // stays set until the next print dialog overwrites it.
            pendingPrintPeriodLabel = "Du " + formatDateFr(startDate) + " au " + formatDateFr(endDate);
            // Set before the load starts, so the first SUCCESS or ERROR from this request triggers
            // the print.
            printAfterNextLoad = true;
            // Recharger avec les ventes de la période
            viewModel.filterByDate(startDate, endDate);
        });

        builder.setNegativeButton("Annuler", null);
        builder.show();
    }

    /**
     * Turns yyyy-MM-dd into dd/MM/yyyy, so "-03-05" becomes "05/03/"; on any parse failure the
     * input comes back unchanged.
     */
    private String formatDateFr(String isoDate) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
            return out.format(in.parse(isoDate));
        } catch (Exception e) {
            return isoDate;
        }
    }

    /** Imprime un bordereau récapitulatif : date, nom, montant par ligne et total. */
    private void printPeriodReport(List<Sale> sales) {
        // Returns silently when detached, because the observer can fire while the view is being
        // torn down.
        if (!isAdded() || getActivity() == null) return;

        String printerMac = requireActivity()
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getString("printer_mac", null);
        // A missing or empty MAC stops here, before any Bluetooth work starts.
        if (printerMac == null || printerMac.isEmpty()) {
            Toast.makeText(getContext(),
                    "Veuillez configurer l'imprimante dans les paramètres",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getContext(), "Impression du bordereau en cours...", Toast.LENGTH_SHORT).show();
        // Copied into a final local so the lambda uses the label as it is now, even if the dialog
        // is opened again before printing ends.
        final String periodLabel = pendingPrintPeriodLabel;
        final Context appContext = requireContext().getApplicationContext();

        // The builder lambda reads Room and returns the finished slip. The Handler on the main
        // looper runs the result callback, where the toast is shown.
        BluetoothPrinterHelper.printAsync(appContext, () -> {
            // Own formatter: NumberFormat is not thread-safe and the screen uses currencyFormat.
            NumberFormat amountFormat = NumberFormat.getInstance(Locale.FRANCE);
            // Null when no settings are cached; the title then falls back to the fixed name.
            CachedSettingsEntity settings =
                    AppDatabase
                            .getInstance(appContext).settingsDao().get();
            ReceiptCanvasBuilder builder = new ReceiptCanvasBuilder()
                    .title((settings != null && settings.shopName != null ? settings.shopName
                            : "GinkGo") + " - Bordereau")
                    .line(periodLabel == null ? "" : periodLabel)
                    .separator();

            // Two lines per sale, receipt and date, then cashier and amount. Two sales of 1500 and
            // 2250 end in "2 vente(s)" and "TOTAL: 3 750 FCFA".
            double grandTotal = 0;
            for (Sale sale : sales) {
                grandTotal += sale.getTotalAmount();
                builder.line(sale.getReceiptNumber() + " - " + formatDate(sale.getCreatedAt()));
                builder.line("  " + (sale.getCashier() != null ? sale.getCashier() : "-")
                        + "  >>> " + amountFormat.format(sale.getTotalAmount()) + " FCFA");
            }
            // An empty period still prints the header, this line and a zero total.
            if (sales.isEmpty()) {
                builder.line("Aucune vente sur cette période");
            }
            builder.separator()
                    .boldLine(sales.size() + " vente(s)")
                    .boldLine("TOTAL: " + amountFormat.format(grandTotal) + " FCFA")
                    .separator()
                    .brandFooter();
            return builder;
        }, new Handler(Looper.getMainLooper()), (success, message) -> {
            // Printing can finish after the fragment is gone, so the toast is skipped unless it is
            // still attached.
            if (isAdded() && getContext() != null) {
                Toast.makeText(getContext(), success
                                ? "✅ Bordereau imprimé"
                                : "❌ " + (message != null ? message : "Erreur d'impression"),
                        success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Showing hides every content panel, but hiding only removes the progress bar; showSalesList,
     * showEmptyState or showError then picks the visible panel.
     */
    private void showLoading(boolean show) {
        if (show) {
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.rvSalesHistory.setVisibility(View.GONE);
            binding.emptyState.setVisibility(View.GONE);
            binding.errorState.setVisibility(View.GONE);
            binding.statsLayout.setVisibility(View.GONE);
        } else {
            binding.progressBar.setVisibility(View.GONE);
        }
    }

    private void showSalesList(List<Sale> sales) {
        binding.rvSalesHistory.setVisibility(View.VISIBLE);
        binding.emptyState.setVisibility(View.GONE);
        binding.errorState.setVisibility(View.GONE);
        binding.statsLayout.setVisibility(View.VISIBLE);
        // The adapter gets the list as posted, local pending sales first when the view model
        // merged them.
        adapter.updateSales(sales);
    }

    /**
     * Sums getTotalAmount over all sales for the total and divides by the count for the average:
     * three sales totalling 4500 give an average of 1 500.
     */
    private void updateStats(List<Sale> sales) {
        double totalSales = 0;
        int totalItems = 0;

        for (Sale sale : sales) {
            totalSales += sale.getTotalAmount();
            if (sale.getItems() != null) {
                totalItems += sale.getItems().size();
            }
        }

        // Mettre à jour les stats
        binding.tvTotalSales.setText(currencyFormat.format(totalSales) + " FCFA");
        binding.tvSalesCount.setText(String.valueOf(sales.size()));

        // The empty check avoids a division by zero, which would give NaN.
        double avgSale = sales.isEmpty() ? 0 : (totalSales / sales.size());
        binding.tvAverageTicket.setText(currencyFormat.format(avgSale) + " FCFA");
    }

    private void showEmptyState() {
        binding.rvSalesHistory.setVisibility(View.GONE);
        binding.emptyState.setVisibility(View.VISIBLE);
        binding.errorState.setVisibility(View.GONE);
        binding.statsLayout.setVisibility(View.GONE);

        binding.tvEmptyMessage.setText("Aucune vente trouvée");
        binding.tvEmptySubMessage.setText("Les ventes effectuées apparaîtront ici");
    }

    private void showError(String message) {
        binding.rvSalesHistory.setVisibility(View.GONE);
        binding.emptyState.setVisibility(View.GONE);
        binding.errorState.setVisibility(View.VISIBLE);
        binding.statsLayout.setVisibility(View.GONE);

        // The message comes straight from the ERROR response built by the repository.
        binding.tvErrorMessage.setText(message);
    }

    private void hideError() {
        // Only the error panel is hidden; the LOADING post that follows hides the rest and shows
        // the progress bar.
        binding.errorState.setVisibility(View.GONE);
    }

    private void showSaleDetails(Sale sale) {
        SaleDetailsDialog dialog = new SaleDetailsDialog(sale);
        // Shown through the parent fragment manager under the tag "SaleDetails".
        dialog.show(getParentFragmentManager(), "SaleDetails");
    }

    private String formatDate(Date date) {
        // A null creation date prints as an empty string, so the line is still printed.
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
        return sdf.format(date);
    }

    private void printReceipt(Sale sale) {
        // Vérifier que le fragment est toujours attaché
        if (!isAdded() || getActivity() == null) {
            Toast.makeText(getContext(), "Erreur, réessayez", Toast.LENGTH_SHORT).show();
            return;
        }

        // Récupérer l'imprimante configurée
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Same preference key as the period slip; both paths stop when it is absent.
        String printerMac = prefs.getString("printer_mac", null);

        if (printerMac == null || printerMac.isEmpty()) {
            Toast.makeText(getContext(),
                "Veuillez configurer l'imprimante dans les paramètres",
                Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getContext(), "Impression du reçu n°" + sale.getReceiptNumber() + "...",
                Toast.LENGTH_SHORT).show();

        // En-tête (infos boutique) lu depuis le cache Room, hors du thread UI.
        final Context appContext = requireContext().getApplicationContext();
        // Everything below runs inside the builder lambda given to printAsync, including the Room
        // read of shop settings.
        BluetoothPrinterHelper.printAsync(appContext, () -> {
            // Own formatter: NumberFormat is not thread-safe and the screen uses currencyFormat.
            NumberFormat amountFormat = NumberFormat.getInstance(Locale.FRANCE);
            CachedSettingsEntity settings =
                    AppDatabase
                            .getInstance(appContext).settingsDao().get();

            // Préparer les articles pour l'impression
            List<String> articleLines = new ArrayList<>();
            // These short lines go to withHeader; each is "quantity x name - total FCFA" with the
            // total cut to an int, so 2 items totalling 1500.0 give "2x Name - 1500 FCFA".
            if (sale.getItems() != null) {
                for (SaleItem item : sale.getItems()) {
                    String name = item.getProduct() != null
                            ? item.getProduct().getName() : "Produit inconnu";
                    articleLines.add(item.getQuantity() + "x " + name + " - "
                            + (int) item.getTotal() + " FCFA");
                }
            }

            // prefs is captured from the enclosing method and read when the lambda runs; the stub
            // defaults to false and the device label to null.
            boolean controlStub = prefs.getBoolean("print_control_stub", false);
            String deviceLabel = prefs.getString("device_label", null);

            // With no cached settings, null is passed for the shop name, address and phone alike.
            ReceiptCanvasBuilder builder = ReceiptCanvasBuilder.withHeader(
                    settings != null ? settings.shopName : null,
                    settings != null ? settings.shopAddress : null,
                    settings != null ? settings.shopPhone : null,
                    controlStub,
                    sale.getCashier(),
                    deviceLabel,
                    articleLines);
            // Receipt number, date and cashier come after the header; a null cashier prints as
            // "-".
            builder.line("Reçu n°: " + sale.getReceiptNumber())
                    .line("Date: " + formatDate(sale.getCreatedAt()))
                    .line("Caissier: " + (sale.getCashier() != null ? sale.getCashier() : "-"))
                    .separator();

            // The detailed block prints only with at least one item; a null or empty list gets the
            // single fallback line.
            if (sale.getItems() != null && !sale.getItems().isEmpty()) {
                builder.boldLine("Détails:");
                builder.separator();
                for (SaleItem item : sale.getItems()) {
                    // Uppercased with Locale.ROOT so the result does not depend on the device
                    // language; a missing product prints a fixed placeholder.
                    String name = item.getProduct() != null
                            ? item.getProduct().getName().toUpperCase(Locale.ROOT) : "PRODUIT INCONNU";
                    int qty = item.getQuantity();
                    // Price and line total are cast to int, dropping any fraction: 1250.75 prints
                    // as 1250. The final TOTAL goes through amountFormat instead.
                    int price = (int) item.getPrice();
                    int total = (int) item.getTotal();

                    // >>> 1. La marque visuelle (Le Produit)
                    // On laisse un espace vide de "1" après l'article précédent pour bien respirer
                    builder.feed(1);
                    
                    // On imprime le nom du produit
                    builder.boldLine(name);

                    // >>> 2. Les détails de quantité
                    builder.line(String.format("   %d x %d FCFA", qty, price));

                    // >>> 3. Le total de la ligne
                    builder.boldLine(String.format("   >>> %d FCFA", total));

                    // >>> 4. Ton ligne de fin (La barrière)
                    // Pas besoin de feed(1) ici, car le saut s'est déjà fait au début du bloc suivant !
                    builder.line("  . . . . . . . . . . . . . . . .");
                }
            } else {
                builder.line("Aucun détail disponible");
            }

            builder.separator()
                    .boldLine("TOTAL: " + amountFormat.format(sale.getTotalAmount()) + " FCFA")
                    .separator()
                    .line("Merci de votre visite !")
                    .brandFooter();
            return builder;
        }, new Handler(Looper.getMainLooper()), (success, message) -> {
            // Callback après impression (pas besoin de rafraîchir l'historique)
            if (isAdded() && getContext() != null) {
                // The same attachment check as the period slip guards the toast; the history is
                // not reloaded after printing.
                if (success) {
                    Toast.makeText(getContext(), "✅ Reçu imprimé", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "❌ " + (message != null ? message : "Erreur d'impression"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super, once view-bound observers have stopped, so no callback from them
        // reaches the released views.
        binding = null;
    }
}
