/*
 * Runs the point-of-sale screen: it shows products from a DashboardViewModel scoped to the
 * activity, fills a cart from taps on them, checks the cart out and prints the returned receipt
 * over Bluetooth. The view model holds the products, cart, sale result and offline flag as
 * LiveData. The fragment only draws them, through observers tied to its view lifecycle. A product
 * tap passes a stock check before reaching the cart. The cart button opens a bottom sheet followed
 * by a confirmation dialog, or, in quick-sale mode read from shared preferences, checks out at
 * once. A successful sale shows a toast, prints the receipt and is then reset in the view model.
 */
package com.zenrabex.ecafette.ui.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.adapters.CartAdapter;
import com.zenrabex.ecafette.adapters.ProductAdapter;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.databinding.DialogQuantityBinding;
import com.zenrabex.ecafette.databinding.FragmentDashboardBinding;
import com.zenrabex.ecafette.models.CartItem;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.SaleResponse;
import com.zenrabex.ecafette.utils.BluetoothPrinterHelper;
import com.zenrabex.ecafette.utils.ReceiptCanvasBuilder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements both adapter callback interfaces, so taps on product rows and on cart rows all come
 * back here and are forwarded to the view model.
 */
public class DashboardFragment extends Fragment implements ProductAdapter.OnProductClickListener, CartAdapter.OnCartItemClickListener {

    private static final String TAG = "DashboardFragment";

    /**
     * View binding, valid only between onCreateView and onDestroyView. Callbacks that can arrive
     * later test it for null before touching views.
     */
    private FragmentDashboardBinding binding;
    /**
     * Taken from the activity's ViewModelProvider, so the cart and sale state outlive this
     * fragment's view and are the same instance any other fragment of the activity gets.
     */
    private DashboardViewModel viewModel;
    private ProductAdapter productAdapter;
    private CartAdapter cartAdapter;
    /**
     * These four fields belong to the most recently opened bottom sheet. showCartBottomSheet
     * replaces all of them each time the sheet is opened.
     */
    private CartAdapter bottomSheetCartAdapter;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * French-locale number format used for every amount shown, so 12500.0 is shown grouped as "12
     * 500" before " FCFA" is appended.
     */
    private NumberFormat currencyFormat;
    private TextView bottomSheetCartTotal;
    private MaterialButton bottomSheetValidateButton;
    private ProgressBar bottomSheetProgressBar;

    // Mode vente rapide : le bouton du bas encaisse directement sans
    // montrer le panier. Le panier reste accessible via un appui long
    // sur le même bouton.
    private SharedPreferences prefs;
    /**
     * Cached copy of the "quick_sale_mode" preference. It is read in onCreateView and again in
     * each onResume, so a change made elsewhere applies when the user comes back.
     */
    private boolean quickSaleMode = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The binding must exist before the setup calls below, since each of them reaches views
        // through it.
        binding = FragmentDashboardBinding.inflate(inflater, container, false);

        // Scoping to requireActivity() rather than to this fragment keeps the cart alive when the
        // fragment's view is destroyed and recreated.
        viewModel = new ViewModelProvider(requireActivity()).get(DashboardViewModel.class);

        prefs = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        currencyFormat = NumberFormat.getInstance(Locale.FRANCE);

        // Adapters and observers are registered before loadProducts is called, so the first
        // LOADING and SUCCESS states already have a list and a progress bar to update.
        setupRecyclerViews();
        setupObservers();
        setupListeners();

        // Read the mode before the first load so the toolbar title is right
        // from the start; re-checked in onResume() to pick up changes to the
        // setting.
        refreshQuickSaleMode();

        viewModel.loadProducts();

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the mode so that quick-sale behaviour and the toolbar title follow a setting
        // changed while this screen was in the background.
        refreshQuickSaleMode();
    }

    private void refreshQuickSaleMode() {
        quickSaleMode = prefs.getBoolean("quick_sale_mode", false);
        // onResume can in principle run with no view binding, so the title is only set when the
        // binding exists.
        if (binding != null) {
            binding.toolbar.setTitle(quickSaleMode ? "Vente TPE ⚡" : "Vente TPE");
        }
    }

    private void setupRecyclerViews() {
        // Liste produits
        productAdapter = new ProductAdapter(this);
        // Only the product list is set up here. The cart list gets its own adapter and layout
        // manager each time the bottom sheet is created.
        binding.rvProducts.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvProducts.setAdapter(productAdapter);
        Log.d(TAG, "ProductAdapter set");
    }

    private void setupObservers() {
        // Observer produits
        viewModel.getProducts().observe(getViewLifecycleOwner(), response -> {
            // A null response is handled like a connection error: the list and spinner are hidden
            // and a fixed message is shown.
            if (response == null) {
                Log.e(TAG, "Products response is NULL");
                binding.progressBar.setVisibility(View.GONE);
                binding.rvProducts.setVisibility(View.GONE);
                binding.tvError.setVisibility(View.VISIBLE);
                binding.tvError.setText("Erreur de connexion");
                return;
            }

            switch (response.getStatus()) {
                case LOADING:
                    binding.progressBar.setVisibility(View.VISIBLE);
                    binding.rvProducts.setVisibility(View.GONE);
                    binding.tvError.setVisibility(View.GONE);
                    break;

                case SUCCESS:
                    binding.progressBar.setVisibility(View.GONE);
                    binding.rvProducts.setVisibility(View.VISIBLE);
                    // A SUCCESS with null data leaves the adapter's previous product list on
                    // screen.
                    if (response.getData() != null) {
                        productAdapter.updateProducts(response.getData());
                    }
                    break;

                // The view model's message is shown when it has one, otherwise a generic fallback.
                case ERROR:
                    binding.progressBar.setVisibility(View.GONE);
                    binding.rvProducts.setVisibility(View.GONE);
                    binding.tvError.setVisibility(View.VISIBLE);
                    binding.tvError.setText(response.getMessage() != null ? response.getMessage() : "Erreur inconnue");
                    break;
            }
        });

        // Observer panier
        viewModel.getCart().observe(getViewLifecycleOwner(), cart -> {
            if (cart == null) return;

            // The total label is refreshed before the empty check, so it is already correct
            // whenever the button becomes visible.
            updateCartTotal();

            // An empty cart hides the floating cart button and total, so nothing can be checked
            // out, and closes any open sheet because it would have no rows left.
            if (cart.isEmpty()) {
                // PANIER VIDE → CACHER le bouton flottant
                binding.btnShowCart.setVisibility(View.GONE);
                binding.tvCartTotal.setVisibility(View.GONE);
                Log.d(TAG, "Cart empty - cart button hidden");

                // Fermer bottom sheet si ouvert
                if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                    // The dialog reference is dropped after dismissal. Later checks therefore see
                    // null rather than a dismissed instance.
                    bottomSheetDialog = null;
                }
            } else {
                // PANIER PLEIN → MONTRER le bouton flottant 🛒
                binding.btnShowCart.setVisibility(View.VISIBLE);
                binding.tvCartTotal.setVisibility(View.VISIBLE);

                // Couleur orange + padding
                binding.btnShowCart.setBackgroundTintList(
                        ContextCompat.getColorStateList(getContext(), R.color.orange)
                );
                binding.btnShowCart.setPadding(8, 8, 8, 8);

                // Mettre à jour bottom sheet si ouvert
                if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                    updateBottomSheetCart();
                }
            }
        });

        // Observer résultat vente
        viewModel.getSaleResult().observe(getViewLifecycleOwner(), response -> {
            if (response == null) return;

            // While a sale is in flight the cart button, and the validate button of an open sheet,
            // are disabled so the same cart cannot be sent twice.
            switch (response.getStatus()) {
                case LOADING:
                    // Désactiver boutons
                    binding.btnShowCart.setEnabled(false);
                    if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                        bottomSheetValidateButton.setEnabled(false);
                        bottomSheetProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;

                case SUCCESS:
                    // Réactiver boutons
                    binding.btnShowCart.setEnabled(true);
                    if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                        bottomSheetValidateButton.setEnabled(true);
                        bottomSheetProgressBar.setVisibility(View.GONE);
                        bottomSheetDialog.dismiss();
                        bottomSheetDialog = null;
                    }

                    // The toast and the printing only happen when the response carries receipt
                    // data. A SUCCESS without a receipt just re-enables the buttons.
                    SaleResponse sale = response.getData();
                    if (sale != null && sale.getReceipt() != null) {
                        SaleResponse.ReceiptData receipt = sale.getReceipt();

                        // Toast avec le numéro de vente 📢
                        Toast.makeText(getContext(), "Vente #" + receipt.getReceiptNumber() + " enregistrée", Toast.LENGTH_LONG).show();

                        // IMPRIMER LE REÇU ! 🖨️
                        printReceipt(receipt);
                    }

                    // Réinitialiser
                    viewModel.resetSaleResult();
                    break;

                case ERROR:
                    // Réactiver boutons
                    binding.btnShowCart.setEnabled(true);
                    if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                        bottomSheetValidateButton.setEnabled(true);
                        bottomSheetProgressBar.setVisibility(View.GONE);
                    }

                    // The error toast uses the view model's message when present, e.g. "Erreur: "
                    // followed by that text.
                    Toast.makeText(getContext(), "Erreur: " + (response.getMessage() != null ? response.getMessage() : "Erreur inconnue"), Toast.LENGTH_SHORT).show();

                    // Réinitialiser
                    viewModel.resetSaleResult();
                    break;

                // IDLE is the state left after a reset and changes nothing on screen.
                case IDLE:
                    Log.d(TAG, "SaleResult IDLE - no operation");
                    break;
            }
        });

        viewModel.getOfflineBlocked().observe(getViewLifecycleOwner(), blocked -> {
            // A null value counts as not blocked. The flag is kept in a field because
            // performQuickCheckout and newly opened sheets read it later.
            offlineBlocked = blocked != null && blocked;
            binding.offlineBlockedBanner.setVisibility(offlineBlocked ? View.VISIBLE : View.GONE);
            // The validate button exists only once a sheet has been opened, hence the null check.
            if (bottomSheetValidateButton != null) {
                bottomSheetValidateButton.setEnabled(!offlineBlocked);
            }
        });
    }

    private void showCartBottomSheet() {
        // A new dialog, view and adapter are built on every opening rather than reused. The shared
        // fields then point at this sheet.
        bottomSheetDialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_cart, null);

        RecyclerView rv = view.findViewById(R.id.rvCartBottomSheet);
        bottomSheetCartTotal = view.findViewById(R.id.tvCartTotalBottomSheet);
        bottomSheetValidateButton = view.findViewById(R.id.btnValidateBottomSheet);
        bottomSheetProgressBar = view.findViewById(R.id.progressBarBottomSheet);
        MaterialButton btnClear = view.findViewById(R.id.btnClearCart);

        bottomSheetCartAdapter = new CartAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(bottomSheetCartAdapter);

        // The sheet is filled from the current cart before it is shown.
        updateBottomSheetCart();

        // The offline flag is applied at creation time. Later changes reach the button through the
        // offline observer.
        bottomSheetValidateButton.setEnabled(!offlineBlocked);
        bottomSheetValidateButton.setOnClickListener(v -> {
            // An empty cart only shows a toast. Otherwise the sheet closes and checkout waits for
            // the confirmation dialog, so the sale-result observer no longer finds the sheet
            // showing.
            if (viewModel.isCartEmpty()) {
                Toast.makeText(getContext(), "Panier vide", Toast.LENGTH_SHORT).show();
            } else {
                bottomSheetDialog.dismiss();
                showCheckoutConfirmation();
            }
        });

        btnClear.setOnClickListener(v -> {
            // Clearing the cart asks for confirmation first. Once cleared, the sheet is closed
            // here, and the cart observer also closes it when the empty cart arrives. Both paths
            // check isShowing, so the dialog is dismissed only once.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Vider le panier")
                    .setMessage("Retirer tous les articles du panier ?")
                    .setPositiveButton("Vider", (dialog, which) -> {
                        viewModel.clearCart();
                        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                            bottomSheetDialog.dismiss();
                            bottomSheetDialog = null;
                        }
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
        });

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    private void updateBottomSheetCart() {
        if (bottomSheetCartAdapter != null) {
            // The cart is read from the LiveData's current value instead of being passed in, so
            // every caller shows the same snapshot.
            List<CartItem> cart = viewModel.getCart().getValue();
            bottomSheetCartAdapter.updateCart(cart);

            double total = viewModel.getCartTotal();
            // With a total of 2500.0 the label reads "Total: 2 500 FCFA".
            bottomSheetCartTotal.setText("Total: " + currencyFormat.format(total) + " FCFA");
        }
    }

    // FONCTION POUR IMPRIMER LE REÇU ! 🖨️

    private void printReceipt(SaleResponse.ReceiptData receipt) {
        // Printing is reached from an observer callback, so the fragment is checked to still be
        // attached before its preferences and context are used.
        if (!isAdded() || getActivity() == null) {
            Log.e(TAG, "Fragment not attached");
            return;
        }

        // Récupération de la MAC de l'imprimante
        String macImprimante = prefs.getString("printer_mac", null);

        // Without a stored printer MAC address nothing is printed and the user is asked to set one
        // up. The sale itself is already recorded at this point.
        if (macImprimante == null || macImprimante.isEmpty()) {
            Toast.makeText(getContext(), "Veuillez configurer l'imprimante", Toast.LENGTH_LONG).show();
            return;
        }

        // Message d'attente
        Toast.makeText(getContext(), "Impression en cours...", Toast.LENGTH_SHORT).show();

        // The application context is captured for the background work so that it does not hold on
        // to the fragment's activity.
        Context appContext = requireContext().getApplicationContext();
        BluetoothPrinterHelper.printAsync(appContext,
                () -> {
                    // The receipt is built by this supplier, handed to printAsync;
                    // the result callback runs on the main thread.
                    CachedSettingsEntity cachedShop =
                            AppDatabase.getInstance(appContext).settingsDao().get();
                    // Short one-line summaries of the items for the receipt header. Two units of
                    // "Café" with a subtotal of 1000.0 become "2x Café - 1000 FCFA", or "2x Café
                    // (OFFERT)" when the item is free. The int cast drops any fraction.
                    List<String> itemLabels = new ArrayList<>();
                    if (receipt.getItems() != null) {
                        for (SaleResponse.ReceiptItem receiptItem : receipt.getItems()) {
                            itemLabels.add(receiptItem.getQuantity() + "x "
                                    + receiptItem.getName()
                                    + (receiptItem.isFree()
                                    ? " (OFFERT)"
                                    : " - " + (int) receiptItem.getSubtotal() + " FCFA"));
                        }
                    }
                    // The header also takes the control-stub option and the device label from
                    // preferences, along with the cashier and the summaries built above.
                    ReceiptCanvasBuilder builder = ReceiptCanvasBuilder.withHeader(
                                    cachedShop != null ? cachedShop.shopName : null,
                                    cachedShop != null ? cachedShop.shopAddress : null,
                                    cachedShop != null ? cachedShop.shopPhone : null,
                                    prefs.getBoolean("print_control_stub", false),
                                    receipt.getCashier(),
                                    prefs.getString("device_label", null),
                                    itemLabels
                            )
                            .line("Reçu n°: " + receipt.getReceiptNumber())
                            .line("Date: " + receipt.getDate())
                            .line("Caissier: " + receipt.getCashier())
                            .separator();

                    if (receipt.getItems() != null && !receipt.getItems().isEmpty()) {
                        for (SaleResponse.ReceiptItem item : receipt.getItems()) {
                            // Locale.ROOT keeps the upper-casing independent of the device
                            // language.
                            String name = item.getName().toUpperCase(Locale.ROOT);
                            int qty = item.getQuantity();
                            // Amounts are truncated to whole FCFA, so 1500.75 prints as 1500.
                            int unitPrice = (int) item.getUnitPrice();
                            int total = (int) item.getSubtotal();

                            builder.boldLine(name);
                            // Free items print the quantity with OFFERT instead of a price, while
                            // still showing a bold line like priced items.
                            if (item.isFree()) {
                                builder.line(String.format("   %d x OFFERT", qty));
                                builder.boldLine("   >>> OFFERT");
                            } else {
                                builder.line(String.format("   %d x %d FCFA", qty, unitPrice));
                                builder.boldLine(String.format("   >>> %d FCFA", total));
                            }
                        }
                    } else {
                        // A receipt with no item list still prints, with a placeholder line in
                        // place of the product lines.
                        builder.line("Aucun produit");
                    }

                    builder.separator()
                            .boldLine("TOTAL: " + receipt.getTotalAmountFormatted())
                            .separator()
                            .line("Merci de votre visite !")
                            .brandFooter();

                    // The finished builder is returned to printAsync, which does the printing.
                    return builder;
                },
                new Handler(Looper.getMainLooper()),
                (success, error) -> {
                    // The result can arrive after the user has left the screen, so the toast is
                    // skipped once the fragment is detached.
                    if (!isAdded() || getContext() == null) return;
                    // Success gives a short toast. A failure shows the helper's error text, or a
                    // generic message, for longer.
                    Toast.makeText(getContext(),
                            success ? "✅ Reçu imprimé" : "❌ " + (error != null ? error : "Erreur d'impression"),
                            success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                });
    }

    private void setupListeners() {
        // Recherche
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submitting and typing filter the list, so results follow each keystroke.
                productAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                productAdapter.getFilter().filter(newText);
                return true;
            }
        });

        // Swipe refresh — triggers a manual sync.
        binding.swipeRefresh.setOnRefreshListener(() ->
                viewModel.triggerManualSync(outcome -> {
                    // The sync can finish after the view is gone, so the binding and attachment
                    // are checked before the spinner is stopped.
                    if (binding == null || !isAdded()) return;
                    binding.swipeRefresh.setRefreshing(false);
                    // A failed pull keeps the list already shown and only tells the user the data
                    // comes from the cache.
                    if (!outcome.pullSucceeded) {
                        Toast.makeText(getContext(), "Hors-ligne : affichage des données en cache", Toast.LENGTH_SHORT).show();
                    }
                })
        );

        // Bannière hors-ligne : relance une synchronisation manuelle.
        binding.offlineBlockedBanner.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Synchronisation en cours...", Toast.LENGTH_SHORT).show();
            // Tapping the offline banner runs the same manual sync as pull-to-refresh. It only
            // reports a pull that fails again, and the banner itself follows the offline observer.
            viewModel.triggerManualSync(outcome -> {
                if (binding != null && isAdded() && !outcome.pullSucceeded) {
                    Toast.makeText(getContext(), "Toujours hors-ligne", Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Bouton BOTTOM SHEET
        binding.btnShowCart.setOnClickListener(v -> {
            // In quick-sale mode a tap checks out straight away, with no sheet and no confirmation
            // dialog.
            if (quickSaleMode) {
                performQuickCheckout();
            } else {
                showCartBottomSheet();
            }
        });

        // En mode vente rapide, l'accès au panier se fait par appui long
        // sur le même bouton.
        binding.btnShowCart.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the normal click, which might check out
            // in quick-sale mode, does not also fire.
            showCartBottomSheet();
            return true;
        });

        // Retry
        binding.btnRetry.setOnClickListener(v -> {
            // The error text is hidden before reloading. The LOADING state then shows the spinner.
            binding.tvError.setVisibility(View.GONE);
            viewModel.loadProducts();
        });
    }

    // Vente rapide : pas de bottom sheet, pas de confirmation.
    private boolean offlineBlocked = false;

    private void performQuickCheckout() {
        // An empty cart returns silently. The button is hidden in that state anyway.
        if (viewModel.isCartEmpty()) return;

        // This path never shows the sheet, whose validate button is the other place the offline
        // block is applied, so the flag is checked here.
        if (offlineBlocked) {
            Toast.makeText(getContext(), "Connexion internet requise pour continuer à vendre.", Toast.LENGTH_SHORT).show();
            return;
        }

        viewModel.checkout();
    }

    // BOÎTE DE DIALOGUE DE CONFIRMATION

    private void showCheckoutConfirmation() {
        // The dialog shows the total as it is when the dialog opens, e.g. "Total à encaisser : 2
        // 500 FCFA".
        double total = viewModel.getCartTotal();
        String totalStr = currencyFormat.format(total) + " FCFA";

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Confirmer la vente")
                .setMessage("Total à encaisser : " + totalStr + "\n\nConfirmez-vous cette vente ?")
                .setPositiveButton("Confirmer", (dialog, which) -> {
                    Log.d(TAG, "User confirmed checkout");
                    // Checkout starts only after confirmation. Its progress and result come back
                    // through the sale-result observer.
                    viewModel.checkout();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void updateCartTotal() {
        double total = viewModel.getCartTotal();
        // Feeds the label next to the floating button. The bottom sheet has its own total label.
        binding.tvCartTotal.setText(currencyFormat.format(total) + " FCFA");
    }

    @Override
    public void onProductClick(Product product) {
        // Products at zero or negative stock cannot be added in either mode.
        if (product.getStock() <= 0) {
            Toast.makeText(getContext(), "Produit en rupture de stock", Toast.LENGTH_SHORT).show();
            return;
        }

        if (quickSaleMode) {
            quickAddToCart(product);
        } else {
            showQuantityDialog(product);
        }
    }

    // Vente rapide : ajoute 1 unité du produit, en vérifiant le stock
    // par rapport à la quantité déjà au panier.
    private void quickAddToCart(Product product) {
        // Counts the units of the first cart line for this product. With a stock of 3 and 3
        // already in the cart, 3 + 1 > 3 refuses the add, while 2 in the cart would allow it.
        List<CartItem> cart = viewModel.getCart().getValue();
        int inCart = 0;
        if (cart != null) {
            for (CartItem item : cart) {
                if (item.getProduct().getId() == product.getId()) {
                    inCart = item.getQuantity();
                    break;
                }
            }
        }

        if (inCart + 1 > product.getStock()) {
            Toast.makeText(getContext(), "Stock insuffisant", Toast.LENGTH_SHORT).show();
            return;
        }

        // Exactly one unit is added, with no dialog.
        viewModel.addToCart(product, 1);
    }

    // POPUP POUR QUANTITÉ

    private void showQuantityDialog(Product product) {
        DialogQuantityBinding dialogBinding =
                DialogQuantityBinding.inflate(getLayoutInflater());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(product.getName())
                .setMessage(String.format(Locale.FRANCE, "Prix: %.0f FCFA\nStock disponible: %d",
                        product.getPrice(), product.getStock()))
                .setView(dialogBinding.getRoot())
                .setPositiveButton("Ajouter", (dialog, which) -> {
                    String qtyStr = dialogBinding.etQuantity.getText().toString();
                    // An empty field means one unit.
                    int quantity = qtyStr.isEmpty() ? 1 : Integer.parseInt(qtyStr);

                    // Zero or negative quantities are refused before the stock check.
                    if (quantity <= 0) {
                        Toast.makeText(getContext(), "Quantité invalide", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Like the quick add, the check counts the units of the first cart line for
                    // the product.
                    int inCart = 0;
                    // With a stock of 5 and 3 already in the cart, asking for 3 gives 6 > 5 and is
                    // refused, while asking for 2 is added.
                    for (CartItem item : viewModel.getCart().getValue()) {
                        if (item.getProduct().getId() == product.getId()) {
                            inCart = item.getQuantity();
                            break;
                        }
                    }

                    if (inCart + quantity > product.getStock()) {
                        Toast.makeText(getContext(), "Stock insuffisant", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    viewModel.addToCart(product, quantity);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    @Override
    public void onRemoveFromCart(int position) {
        // The position comes from the cart adapter that raised the event. The open sheet is
        // redrawn at once rather than waiting for the cart observer.
        viewModel.removeFromCart(position);
        updateBottomSheetCart();
    }

    @Override
    public void onToggleFree(CartItem item, boolean isFree) {
        // The sheet list and the floating total are both refreshed directly, because marking an
        // item free changes the total.
        viewModel.toggleFree(item, isFree);
        updateBottomSheetCart();
        updateCartTotal();
    }

    @Override
    public void onUpdateQuantity(CartItem item, int newQty) {
        // A quantity of zero or less removes the line, found by its index in the current cart.
        if (newQty <= 0) {
            viewModel.removeFromCart(viewModel.getCart().getValue().indexOf(item));
        } else if (newQty > item.getProduct().getStock()) {
            Toast.makeText(getContext(), "Stock insuffisant", Toast.LENGTH_SHORT).show();
        } else {
            // Si on modifie la quantité, reset le statut gratuit
            item.setOfferedByProductId(null);
            item.setQuantity(newQty);
            viewModel.updateCart();
        }
        // The sheet is refreshed after every branch, including a refused change.
        updateBottomSheetCart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sheet is closed along with the view, since its callbacks would otherwise outlive the
        // binding.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
        }
        // Clearing the binding is what the null checks in the late callbacks rely on.
        binding = null;
    }
}
