/*
 * Runs MainActivity, switches to the sale tab and checks the catalogue, search, quantity dialog,
 * quick-sale mode, cart sheet, offers, checkout refusals, the stored offline sale, printing and
 * the immediate online push. Each test uses the local server and Room database set up by
 * AppTestSupport. It acts through real view clicks or direct DashboardViewModel calls, then waits
 * on the main looper for toasts, list sizes or database rows. The product ids and numbers asserted
 * here (Café 1, Thé 2, Cookie 7, Sandwich 6, Café stock 40, Cookie stock 2, session 12) are what
 * the tests expect from the seeded server.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenrabex.ecafette.data.local.entity.CachedProductEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.CartItem;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.repository.SyncRepository;
import com.zenrabex.ecafette.ui.dashboard.DashboardViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** Jobs 5 à 11 : l'écran de vente tel que MainActivity l'héberge. */
public class DashboardTest extends AppTestSupport {

    /**
     * Set by openSaleTab, so each test must call it before using these fields.
     */
    private MainActivity activity;
    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance the sale screen
     * uses.
     */
    private DashboardViewModel viewModel;
    private RecyclerView products;

    /** Ouvre l'onglet vente et attend la fin de la synchro lancée à l'ouverture. */
    private void openSaleTab(int expectedProducts) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        idle();
        viewModel = new ViewModelProvider(activity).get(DashboardViewModel.class);
        products = activity.findViewById(R.id.rvProducts);
        // The catalogue loads asynchronously, so the test waits until the adapter holds the
        // expected number of products.
        waitFor(() -> products.getAdapter().getItemCount() == expectedProducts);
        // Gives any work posted after the list filled a further 300 ms to run before the test
        // acts.
        idleFor(300);
    }

    private void openSyncedSaleTab() throws Exception {
        login();
        // Seven is the catalogue size the tests expect after a sync with the seeded server.
        openSaleTab(7);
        // Waiting for a recorded successful sync makes sure the sale screen is no longer in its
        // blocked state.
        waitFor(() -> SyncRepository.getLastSuccessfulSyncEpochMs(prefs) > 0);
    }

    private View row(RecyclerView list, String text) {
        // Lays the list out first so its rows exist as children. Only rows that fit in the 5000 px
        // height can be found.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (hasText(child, text)) return child;
        }
        throw new AssertionError("Ligne absente : " + text);
    }

    private static boolean hasText(View view, String text) {
        // Searches recursively and matches the full text exactly, so "Café" does not match a row
        // that only shows a longer label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void tapProduct(String name) {
        row(products, name).performClick();
        idle();
    }

    private void addWithDialog(String name, String quantity) {
        tapProduct(name);
        // The dialog opened by the tap. This fails with a ClassCastException or
        // NullPointerException if the tap opened none.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etQuantity)).setText(quantity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private CartItem cartLine(String name) {
        for (CartItem item : viewModel.getCart().getValue()) {
            if (item.getProduct().getName().equals(name)) return item;
        }
        return null;
    }

    private Product product(int id) throws Exception {
        // Reads the product from the Room cache off the main thread, so the stock checked is the
        // locally stored value.
        return bg(() -> db().productDao().getById(id)).toProduct();
    }

    private void confirm(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the label first so the click confirms the expected dialog and not some other one.
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void cachedCatalogueShowsOfflineThenRetrySyncsAndReloads() throws Exception {
        CachedProductEntity cached = CachedProductEntity.fromProduct(new Product(1, "Café", 500, 5, null));
        // With one cached product and the API unreachable, the sale tab can only show the cache,
        // hence openSaleTab(1).
        bg(() -> db().productDao().insertAll(List.of(cached)));
        login();
        pointAt(DEAD_URL);
        openSaleTab(1);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // The refresh fails against the unreachable address, the toast reports offline mode, and
        // the cached list stays at one product.
        assertEquals("Hors-ligne : affichage des données en cache", ShadowToast.getTextOfLatestToast());
        assertEquals(1, products.getAdapter().getItemCount());

        pointAt(server.baseUrl());
        // After restoring the server URL, Retry must sync, reload all 7 products and hide the
        // error text.
        activity.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> products.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, activity.findViewById(R.id.tvError).getVisibility());
    }

    @Test
    public void searchFiltersProductsByName() throws Exception {
        openSyncedSaleTab();
        SearchView search = activity.findViewById(R.id.searchView);
        // The uppercase query still finds Croissant, so the test expects the match to ignore case.
        search.setQuery("CRO", false);
        waitFor(() -> products.getAdapter().getItemCount() == 1);
        row(products, "Croissant");
        // Clearing the query must bring back the full list of 7.
        search.setQuery("", false);
        waitFor(() -> products.getAdapter().getItemCount() == 7);
    }

    @Test
    public void quantityDialogChecksQuantityAndStock() throws Exception {
        openSyncedSaleTab();
        // This product is expected to have no stock, so a tap gives a toast and opens no dialog.
        tapProduct("Eau minérale");
        assertEquals("Produit en rupture de stock", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        addWithDialog("Café", "0");
        assertEquals("Quantité invalide", ShadowToast.getTextOfLatestToast());
        // 41 is more than the expected Café stock of 40, so it is refused and the cart stays
        // empty, which keeps the cart button hidden.
        addWithDialog("Café", "41");
        assertEquals("Stock insuffisant", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShowCart).getVisibility());

        // An empty entry counts as one unit.
        addWithDialog("Café", "");
        assertEquals(1, cartLine("Café").getQuantity());
        // Quantities add up: 1 + 2 = 3 on the same line.
        addWithDialog("Café", "2");
        assertEquals(3, cartLine("Café").getQuantity());
        addWithDialog("Café", "38"); // 3 déjà au panier, stock 40
        assertEquals("Stock insuffisant", ShadowToast.getTextOfLatestToast());
        assertEquals(3, cartLine("Café").getQuantity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowCart).getVisibility());
        // Three Cafés at 500 each give 1500, shown with grouped thousands.
        assertEquals("1 500 FCFA", plain(((TextView) activity.findViewById(R.id.tvCartTotal)).getText()));
    }

    @Test
    public void quickSaleAddsOneUnitAndSellsFromTheCartButton() throws Exception {
        // Set before the tab opens so the screen starts in quick-sale mode.
        prefs.edit().putBoolean("quick_sale_mode", true).commit();
        openSyncedSaleTab();
        Toolbar toolbar = MainActivityTest.currentTab(activity).getView().findViewById(R.id.toolbar);
        assertEquals("Vente TPE ⚡", toolbar.getTitle().toString());

        // In quick-sale mode each tap adds one unit with no dialog. A third Cookie is refused
        // because the expected stock is 2.
        tapProduct("Cookie");
        tapProduct("Cookie");
        assertEquals(2, cartLine("Cookie").getQuantity());
        tapProduct("Cookie");
        assertEquals("Stock insuffisant", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cartLine("Cookie").getQuantity());

        View cartButton = activity.findViewById(R.id.btnShowCart);
        // A long click still opens the cart sheet for review.
        cartButton.performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.dismiss();

        // A plain click goes straight to checkout. With the licence state the sync left in cache,
        // the test expects the refusal toast.
        cartButton.performClick();
        waitFor(() -> ShadowToast.showedToast(
                "Erreur: Abonnement expiré. Contactez le support pour continuer à vendre."));
    }

    @Test
    public void cartSheetEditsLinesAndClearsAfterConfirmation() throws Exception {
        openSyncedSaleTab();
        // Café 2 + Thé 1 + Cookie 2 give 2100, which implies prices of 500, 400 and 350: 1000 +
        // 400 + 700.
        viewModel.addToCart(product(1), 2);
        viewModel.addToCart(product(2), 1);
        viewModel.addToCart(product(7), 2);
        idle();
        activity.findViewById(R.id.btnShowCart).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView lines = sheet.findViewById(R.id.rvCartBottomSheet);
        TextView total = sheet.findViewById(R.id.tvCartTotalBottomSheet);
        assertEquals("Total: 2 100 FCFA", plain(total.getText()));

        // One more Café brings the total to 2600. The increase on Cookie is refused at its stock
        // of 2.
        row(lines, "Café").findViewById(R.id.btnIncrease).performClick();
        assertEquals(3, cartLine("Café").getQuantity());
        row(lines, "Cookie").findViewById(R.id.btnIncrease).performClick();
        assertEquals("Stock insuffisant", ShadowToast.getTextOfLatestToast());
        // Marking Thé free takes 400 off: 2600 − 400 = 2200.
        row(lines, "Thé").findViewById(R.id.switchFree).performClick();
        assertEquals("Total: 2 200 FCFA", plain(total.getText()));
        // Decreasing a line with quantity 1 removes it. Removing Cookie then takes 700 off,
        // leaving 3 × 500 = 1500.
        row(lines, "Thé").findViewById(R.id.btnDecrease).performClick();
        assertNull(cartLine("Thé"));
        row(lines, "Cookie").findViewById(R.id.btnRemove).performClick();
        assertNull(cartLine("Cookie"));
        assertEquals("Total: 1 500 FCFA", plain(total.getText()));

        // Clearing asks for confirmation first. Only after "Vider" is the cart empty, the sheet
        // closed and the cart button hidden.
        sheet.findViewById(R.id.btnClearCart).performClick();
        confirm("Vider");
        assertTrue(viewModel.isCartEmpty());
        assertFalse(sheet.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShowCart).getVisibility());
    }

    @Test
    public void validateAsksConfirmationThenChecksOut() throws Exception {
        openSyncedSaleTab();
        viewModel.addToCart(product(1), 1);
        idle();
        activity.findViewById(R.id.btnShowCart).performClick();
        // Validate does not check out directly. It opens a confirmation whose message starts with
        // the amount to collect.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnValidateBottomSheet).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(plain(((TextView) dialog.findViewById(android.R.id.message)).getText()).startsWith("Total à encaisser : 500 FCFA"));
        confirm("Confirmer");
        waitFor(() -> ShadowToast.showedToast(
                "Erreur: Abonnement expiré. Contactez le support pour continuer à vendre."));
    }

    @Test
    public void offerLineFollowsItsTriggerAndStaysAwayOnceRemoved() throws Exception {
        openSyncedSaleTab();
        Product sandwich = product(6);
        // Three Sandwiches bring a free Cookie line tied to product 6. It is asked for one per
        // Sandwich but capped at the Cookie stock of 2. The total of 4500 is three Sandwiches at
        // 1500 each, because the Cookies cost nothing.
        viewModel.addToCart(sandwich, 3);
        waitFor(() -> cartLine("Cookie") != null);
        CartItem cookie = cartLine("Cookie");
        assertTrue(cookie.isFree());
        assertEquals(Integer.valueOf(6), cookie.getOfferedByProductId());
        assertEquals(2, cookie.getQuantity()); // plafonné par le stock
        assertEquals(4500, viewModel.getCartTotal(), 0.001);

        // Lowering the trigger to 1 and calling updateCart must bring the offered line down to 1
        // as well.
        cartLine("Sandwich").setQuantity(1);
        viewModel.updateCart();
        waitFor(() -> cartLine("Cookie").getQuantity() == 1);

        // Once the offer line is removed by hand, adding more Sandwich must not bring it back.
        viewModel.removeFromCart(viewModel.getCart().getValue().indexOf(cartLine("Cookie")));
        viewModel.addToCart(sandwich, 1);
        idleFor(300);
        assertNull(cartLine("Cookie"));

        // Removing the trigger itself resets that choice, so adding a Sandwich again brings the
        // Cookie back.
        viewModel.removeFromCart(viewModel.getCart().getValue().indexOf(cartLine("Sandwich")));
        idleFor(300);
        viewModel.addToCart(sandwich, 1);
        waitFor(() -> cartLine("Cookie") != null);
    }

    @Test
    public void cartChangedWhileAnOfferPassRunsIsKept() throws Exception {
        openSyncedSaleTab();
        // Reads the view model's private executor so the test can order the offer passes against
        // its own tasks.
        java.lang.reflect.Field field = DashboardViewModel.class.getDeclaredField("localExecutor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(viewModel);
        viewModel.addToCart(product(6), 1);
        // An empty task queued behind the first pass: waiting on it means that pass has finished
        // with the Sandwich-only cart.
        executor.submit(() -> { }).get(); // la passe a lu le panier « Sandwich » seul
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the executor so the offer pass for the next cart change has to wait.
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        viewModel.addToCart(product(1), 1); // panier plus récent, sa passe attend
        idle();
        hold.countDown();
        executor.submit(() -> { }).get();
        idle();
        // After the blocked pass runs, the Café added in the meantime must still be there, and the
        // offered Cookie must still be free.
        assertEquals(1, cartLine("Café").getQuantity());
        assertTrue(cartLine("Cookie").isFree());
    }

    @Test
    public void checkoutIsRefusedWithoutOpenSessionOrFreshSync() throws Exception {
        CachedProductEntity cached = CachedProductEntity.fromProduct(new Product(1, "Café", 500, 5, null));
        bg(() -> db().productDao().insertAll(List.of(cached)));
        login();
        pointAt(DEAD_URL);
        openSaleTab(1);
        View banner = activity.findViewById(R.id.offlineBlockedBanner);
        // Cached data with no reachable server leaves no fresh sync, so the blocked banner
        // appears.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        viewModel.addToCart(product(1), 1);
        viewModel.checkout();
        waitFor(() -> ShadowToast.showedToast(
                "Erreur: Connexion internet requise : synchronisez avant de continuer à vendre."));

        pointAt(server.baseUrl());
        // Tapping the banner once the server is back must sync and hide it.
        banner.performClick();
        waitFor(() -> banner.getVisibility() == View.GONE);

        // Dernière synchro plus vieille que offline_sale_max_hours (24 h) : bloqué de nouveau.
        prefs.edit().putLong("last_successful_sync_epoch_ms", System.currentTimeMillis() - 25 * 3600_000L).commit();
        viewModel.refreshOfflineBlockedState();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // None of the refused checkouts left a queued sale.
        assertEquals(0, (int) bg(() -> db().pendingSaleDao().countQueued()));
    }

    @Test
    public void trialLicenceRefusesTheSaleAndKeepsTheCart() throws Exception {
        openSyncedSaleTab();
        bg(() -> {
            CachedSettingsEntity settings = db().settingsDao().get();
            // A cached trial licence must make checkout fail before anything is stored.
            settings.licenseType = "trial";
            db().settingsDao().save(settings);
        });
        viewModel.addToCart(product(1), 1);
        viewModel.checkout();
        waitFor(() -> ShadowToast.showedToast(
                "Erreur: Période d'essai terminée. Contactez Vendorix pour activer une licence."));
        // The refused sale keeps the cart, leaves Café stock at 40 and writes no pending sale.
        assertFalse(viewModel.isCartEmpty());
        assertEquals(40, product(1).getStock());
        assertEquals(0, bg(() -> db().pendingSaleDao().getAll()).size());
    }

    /** Ce qui suit le contrôle de licence : le test met lui-même une licence active en cache. */
    private void activateLicenceInCache() throws Exception {
        bg(() -> {
            CachedSettingsEntity settings = db().settingsDao().get();
            settings.licenseActive = true;
            db().settingsDao().save(settings);
        });
    }

    @Test
    public void saleBehindTheLicenceIsStoredDecrementedAndPrinted() throws Exception {
        openSyncedSaleTab();
        activateLicenceInCache(); // hors-ligne : aucune synchro ne suit la vente
        // Captures what the sale prints. It also sets the printer preference, without which
        // printing is refused.
        ByteArrayOutputStream paper = printer();
        viewModel.addToCart(product(1), 2);
        // Café 2 (1000) + Sandwich 1 (1500) + the free Cookie give 3 stored lines and a total of
        // 2500.
        viewModel.addToCart(product(6), 1);
        waitFor(() -> cartLine("Cookie") != null);
        viewModel.checkout();
        waitFor(() -> ShadowToast.showedToast("✅ Reçu imprimé"));

        List<PendingSaleEntity> stored = bg(() -> db().pendingSaleDao().getAll());
        assertEquals(1, stored.size());
        PendingSaleEntity sale = stored.get(0);
        assertEquals("PENDING", sale.status);
        // The sale is tied to the cash session the tests expect the sync to have cached.
        assertEquals(12, sale.cashSessionId);
        assertEquals(3, sale.items.size());
        assertEquals(2500, sale.totalAmount, 0.001);
        assertTrue(ShadowToast.showedToast("Vente #" + sale.provisionalReceiptNumber + " enregistrée"));
        // The provisional number is OFF- followed by 8 uppercase hex characters.
        assertTrue(sale.provisionalReceiptNumber.matches("OFF-[0-9A-F]{8}"));
        assertTrue(viewModel.isCartEmpty());
        // Local stock drops right away: Café 40 − 2 = 38 and Cookie 2 − 1 = 1, the free line
        // included.
        assertEquals(38, product(1).getStock());
        assertEquals(1, product(7).getStock());

        String receipt = text(paper);
        assertTrue(receipt.contains("Cafeteria du Centre - Recu"));
        assertTrue(receipt.contains("Recu n°: " + sale.provisionalReceiptNumber));
        // A free line is marked on paper with this text.
        assertTrue(receipt.contains("   >>> OFFERT"));
        assertTrue(receipt.contains("TOTAL: 2 500 FCFA"));
    }

    @Test
    public void onlineSaleIsPushedRightAway() throws Exception {
        openSyncedSaleTab();
        activateLicenceInCache();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Reports the active network as having internet, so the sale is pushed as soon as it is
        // stored.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        viewModel.addToCart(product(4), 1);
        viewModel.checkout();
        // printer() was not called, so no printer is set and the print step reports it. This does
        // not stop the push.
        waitFor(() -> ShadowToast.showedToast("Veuillez configurer l'imprimante"));
        // Polls the stored row until it is marked SYNCED. The catch treats a read of the row
        // before it exists as not yet.
        waitFor(() -> {
            try {
                return "SYNCED".equals(bg(() -> db().pendingSaleDao().getAll()).get(0).status);
            } catch (Exception e) {
                return false;
            }
        });
        // After the push, the row carries the receipt number the server assigned.
        assertEquals("V000001", bg(() -> db().pendingSaleDao().getAll()).get(0).serverReceiptNumber);
    }
}
