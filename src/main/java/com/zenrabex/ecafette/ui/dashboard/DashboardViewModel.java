package com.zenrabex.ecafette.ui.dashboard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedProductEntity;
import com.zenrabex.ecafette.data.local.entity.CachedProductOfferEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.ApiResponse;
import com.zenrabex.ecafette.models.CartItem;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.SaleResponse;
import com.zenrabex.ecafette.repository.SaleRepository;
import com.zenrabex.ecafette.repository.SyncOutcome;
import com.zenrabex.ecafette.repository.SyncRepository;
import com.zenrabex.ecafette.utils.OfflineCapChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dashboard ViewModel.
 * <p>
 * <ul>
 *   <li>The product catalogue is exposed from {@link CachedProductEntity}
 *       Room rows. Checkout persists a {@link PendingSaleEntity} row and
 *       starts a sync when the phone is online.</li>
 *   <li>{@link #checkout()} posts a synthetic {@link SaleResponse} built
 *       from the pending sale, carrying a provisional receipt number.</li>
 * </ul>
 */
public class DashboardViewModel extends AndroidViewModel {

    private static final String TAG = "DashboardViewModel";

    private final SaleRepository repository;
    private final AppDatabase db;
    private final SharedPreferences prefs;
    private final SyncRepository syncRepository;

    /**
     * Single-threaded local DB executor. Cart-driven work (offer
     * reconciliation, cache reloads, checkout) runs here so the
     * {@link #reconcileOffers} read-then-write sequence is serialized,
     * and every DAO call stays off the main thread.
     */
    private final ExecutorService localExecutor = Executors.newSingleThreadExecutor();

    private final MutableLiveData<ApiResponse<List<Product>>> products = new MutableLiveData<>();
    private final MutableLiveData<List<CartItem>> cart = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<ApiResponse<SaleResponse>> saleResult = new MutableLiveData<>();

    /**
     * True when {@link OfflineCapChecker} reports that sales are blocked
     * for the local cash session and settings; the UI uses this to
     * disable checkout.
     */
    private final MutableLiveData<Boolean> offlineBlocked = new MutableLiveData<>(false);

    /**
     * Cached offers, populated by {@link #refreshCachedOffers()} on every
     * cache reload (initial load + after each sync) to avoid hitting Room
     * on every cart change. Drives {@link #reconcileOffers}.
     */
    private List<CachedProductOfferEntity> cachedOffers = new ArrayList<>();

    /**
     * Trigger product IDs whose offered line the cashier removed from the
     * current cart. Prevents re-adding it on each subsequent cart mutation.
     * Cleared per trigger when the trigger leaves the cart, or entirely
     * when the cart is cleared.
     */
    private final Set<Integer> declinedOfferTriggerIds = Collections.synchronizedSet(new HashSet<>());

    public DashboardViewModel(Application application) {
        super(application);
        prefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        repository = new SaleRepository(prefs);
        db = AppDatabase.getInstance(application);
        syncRepository = new SyncRepository(prefs, db);
        // Start in loading and idle states, so observers get a value before the first cache read
        // posts.
        products.setValue(ApiResponse.loading());
        saleResult.setValue(ApiResponse.idle());
    }

    public LiveData<ApiResponse<List<Product>>> getProducts() { return products; }
    public LiveData<List<CartItem>> getCart() { return cart; }
    public LiveData<ApiResponse<SaleResponse>> getSaleResult() { return saleResult; }
    public LiveData<Boolean> getOfflineBlocked() { return offlineBlocked; }

    /**
     * Load the product catalogue from Room immediately, then run a sync
     * and reload from Room once it completes.
     */
    public void loadProducts() {
        localExecutor.execute(() -> {
            postProductsFromCache();
            refreshCachedOffers();
            refreshOfflineBlockedState();
        });
        // The sync callback queues its reload on the same single thread. It therefore always runs
        // after the initial cache load above.
        syncRepository.runSync(outcome -> localExecutor.execute(() -> {
            // Re-read after the sync so the latest catalogue shows.
            postProductsFromCache();
            refreshCachedOffers();
            refreshOfflineBlockedState();
        }));
    }

    private void postProductsFromCache() {
        // Runs on localExecutor so Room is not queried on the main thread.
        List<CachedProductEntity> rows = db.productDao().getAll();
        List<Product> mapped = new ArrayList<>();
        for (CachedProductEntity row : rows) {
            mapped.add(row.toProduct());
        }
        products.postValue(ApiResponse.success(mapped));
    }

    /**
     * Snapshots the cached offers into memory so {@link #reconcileOffers}
     * can evaluate them on every cart mutation without re-reading the
     * offer table.
     */
    private void refreshCachedOffers() {
        // Runs on localExecutor (every caller hops there first).
        cachedOffers = db.productOfferDao().getAll();
    }

    /**
     * Re-evaluate the offline cap; updates the {@link #offlineBlocked}
     * LiveData so the UI can disable the checkout button.
     */
    public void refreshOfflineBlockedState() {
        localExecutor.execute(() -> {
            CachedSessionEntity session = db.sessionDao().get();
            CachedSettingsEntity settings = db.settingsDao().get();
            boolean blocked = OfflineCapChecker.isSaleBlocked(
                    session, settings,
                    SyncRepository.getLastSuccessfulSyncEpochMs(prefs));
            offlineBlocked.postValue(blocked);
        });
    }

    /** Runs a sync on demand, without progress reporting. */
    public void triggerManualSync(SyncRepository.ApiCallback<SyncOutcome> callback) {
        triggerManualSync(null, callback);
    }

    /**
     * Variant that lets the caller follow per-step progress via the
     * {@link SyncRepository.SyncProgressListener}.
     */
    public void triggerManualSync(SyncRepository.SyncProgressListener progressListener,
                                  SyncRepository.ApiCallback<SyncOutcome> callback) {
        syncRepository.runSync(progressListener, outcome -> {
            localExecutor.execute(() -> {
                postProductsFromCache();
                refreshCachedOffers();
                // This queues another task on localExecutor, so the blocked flag updates after
                // this reload task ends.
                refreshOfflineBlockedState();
            });
            // The callback fires as soon as the sync ends. It does not wait for the queued cache
            // reload, so the product list may still be the old one when it runs.
            callback.onResponse(outcome);
        });
    }

    /**
     * Add a product to the cart. If the product is already in the cart,
     * increment its quantity instead of creating a duplicate line.
     *
     * <p>Afterwards the offer reconciler runs so any matching cached
     * offer appears as a free line.
     */
    public void addToCart(Product product, int quantity) {
        List<CartItem> copy = getCart().getValue() != null
                ? new ArrayList<>(getCart().getValue()) : new ArrayList<>();
        boolean found = false;
        for (CartItem item : copy) {
            // Lines are matched by product id only. A repeated add raises the quantity of the
            // first line with that id.
            if (item.getProduct().getId() == product.getId()) {
                item.setQuantity(item.getQuantity() + quantity);
                found = true;
                break;
            }
        }
        if (!found) {
            copy.add(new CartItem(product, quantity));
        }
        cart.setValue(copy);
        // Queued after setValue, so the reconcile pass reads the cart that includes this change.
        localExecutor.execute(this::reconcileOffers);
    }

    /**
     * Remove an item from the cart by index.
     *
     * <p>If the removed line was an auto-added offer item, also remember
     * the trigger so the reconciler doesn't re-add it in the same
     * cart session.
     */
    public void removeFromCart(int position) {
        List<CartItem> list = getCart().getValue() != null
                ? new ArrayList<>(getCart().getValue()) : new ArrayList<>();
        // An index at or past the end is ignored, with no cart update and no reconcile.
        if (position < list.size()) {
            CartItem removed = list.remove(position);
            // Only lines still tagged as auto-added record a decline. A line the cashier
            // re-charged through toggleFree has lost its tag and records nothing.
            if (removed.getOfferedByProductId() != null) {
                declinedOfferTriggerIds.add(removed.getOfferedByProductId());
            }
            cart.setValue(list);
            localExecutor.execute(this::reconcileOffers);
        }
    }

    /**
     * Mark a cart line as free. The line stays present so the cashier can
     * see it; the checkout records its line total as zero.
     *
     * <p>If the cashier flips the line off (re-charges it), drop the
     * ``offeredByProductId`` tag so the reconciler stops managing that line.
     */
    public void toggleFree(CartItem cartItem, boolean isFree) {
        if (!isFree && cartItem.getOfferedByProductId() != null) {
            // Without the tag, reconcileOffers no longer matches this line as the offered line for
            // its trigger.
            cartItem.setOfferedByProductId(null);
        }
        cartItem.setFree(isFree);
        updateCart();
    }

    /**
     * Trigger LiveData observers to refresh after an item changed inline.
     * Re-runs offer reconciliation because quantities may have changed.
     */
    public void updateCart() {
        List<CartItem> list = getCart().getValue();
        if (list != null) {
            cart.setValue(new ArrayList<>(list));
            // A new list instance is set so observers see a changed value even when only item
            // fields were edited.
            localExecutor.execute(this::reconcileOffers);
        }
    }

    /** Clear all items from the cart. */
    public void clearCart() {
        // postValue is needed because checkout calls this from localExecutor. Clearing the decline
        // set starts a new cart session for offers.
        cart.postValue(new ArrayList<>());
        declinedOfferTriggerIds.clear();
    }

    /**
     * Auto-add / auto-update / auto-remove free offer lines so they
     * follow the quantity of their trigger product.
     */
    private void reconcileOffers() {
        // Runs on localExecutor, so reconcile passes never interleave.
        if (cachedOffers.isEmpty()) return;
        List<CartItem> current = getCart().getValue();
        if (current == null) return;
        List<CartItem> next = new ArrayList<>(current);
        boolean changed = false;

        for (CachedProductOfferEntity offer : cachedOffers) {
            int triggerQty = 0;
            for (CartItem item : next) {
                // The first line with the trigger id supplies the quantity. Because addToCart
                // merges lines with the same id, this is normally the only one.
                if (item.getProduct().getId() == offer.triggerProductId) {
                    triggerQty = item.getQuantity();
                    break;
                }
            }

            CartItem offeredLine = null;
            for (CartItem item : next) {
                Integer ref = item.getOfferedByProductId();
                // A line counts as the offered line only if it carries this trigger's tag and is
                // the offered product. Untagged lines of the same product are left alone.
                if (ref != null && ref == offer.triggerProductId
                        && item.getProduct().getId() == offer.offeredProductId) {
                    offeredLine = item;
                    break;
                }
            }

            // A trigger that is no longer in the cart also lifts its decline. Adding the trigger
            // back later brings the free line back.
            if (triggerQty == 0) {
                // Trigger removed entirely — drop offer + reset suppression.
                declinedOfferTriggerIds.remove(offer.triggerProductId);
                if (offeredLine != null) {
                    next.remove(offeredLine);
                    changed = true;
                }
                continue;
            }

            if (declinedOfferTriggerIds.contains(offer.triggerProductId)) {
                // Cashier already removed the offer for this trigger
                // in this cart session — don't re-add it.
                continue;
            }

            // Stock is read fresh from Room on each pass, so the cap follows decrements made by
            // checkout.
            CachedProductEntity offered = db.productDao().getById(offer.offeredProductId);
            if (offered == null) continue; // offered product not in cache

            // Offered quantity follows the trigger, capped by available stock.
            int targetQty = Math.min(triggerQty, Math.max(offered.stock, 0));
            if (targetQty == 0) {
                if (offeredLine != null) {
                    next.remove(offeredLine);
                    changed = true;
                }
                continue;
            }

            if (offeredLine == null) {
                Product product = offered.toProduct();
                CartItem newFree = new CartItem(product, targetQty);
                newFree.setFree(true);
                newFree.setOfferedByProductId(offer.triggerProductId);
                next.add(newFree);
                changed = true;
            } else if (offeredLine.getQuantity() != targetQty) {
                // The list copy is shallow, so this changes the same CartItem instance the current
                // cart value holds.
                offeredLine.setQuantity(targetQty);
                changed = true;
            }
        }

        if (changed) {
            // Applied on the main thread only if the cart is still the one this pass read; a newer
            // cart has its own pass queued. When nothing changed, observers are not woken.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cart.getValue() == current) cart.setValue(next);
            });
        }
    }

    /** Total cart amount. */
    public double getCartTotal() {
        List<CartItem> list = getCart().getValue();
        // A null cart totals 0.
        if (list == null) return 0;
        double total = 0;
        for (CartItem item : list) {
            total += item.getTotal();
        }
        return total;
    }

    /** Check if the cart is empty. */
    public boolean isCartEmpty() {
        List<CartItem> list = getCart().getValue();
        return list == null || list.isEmpty();
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // With no active network, or no capabilities, the device counts as offline and no
        // immediate sync starts.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Checkout.
     *
     * <p>Refuses the sale when {@link OfflineCapChecker} blocks it or the
     * licence is inactive. Otherwise persists a {@link PendingSaleEntity}
     * row, decrements the local product cache stock, clears the cart and
     * posts a synthetic {@link SaleResponse} carrying the provisional
     * receipt. A sync is started right away when the phone is online.
     */
    public void checkout() {
        // Capture the cart on the calling thread before the async block.
        List<CartItem> cartItems = getCart().getValue() != null
                ? new ArrayList<>(getCart().getValue()) : new ArrayList<>();
        // An empty cart does nothing. No loading state is posted and saleResult keeps its value.
        if (cartItems.isEmpty()) return;

        // Set on the calling thread before the hop, so the UI shows loading before any DB work.
        saleResult.setValue(ApiResponse.loading());

        localExecutor.execute(() -> {
            CachedSessionEntity session = db.sessionDao().get();
            CachedSettingsEntity settings = db.settingsDao().get();

            // Checked again here even though the UI disables checkout. The cached flag can be
            // stale, and this read is the current Room state.
            if (OfflineCapChecker.isSaleBlocked(session, settings,
                    SyncRepository.getLastSuccessfulSyncEpochMs(prefs))) {
                saleResult.postValue(ApiResponse.error(
                        "Connexion internet requise : synchronisez avant de continuer à vendre."));
                return;
            }
            // Block only when the licence is explicitly inactive; unknown
            // state (no settings or no value yet) lets the sale through.
            if (settings != null && Boolean.FALSE.equals(settings.licenseActive)) {
                // Only the license type "trial" gets the trial message. Any other or null type
                // gets the subscription message.
                String reason = "trial".equals(settings.licenseType)
                        ? "Période d'essai terminée. Contactez Vendorix pour activer une licence."
                        : "Abonnement expiré. Contactez le support pour continuer à vendre.";
                saleResult.postValue(ApiResponse.error(reason));
                return;
            }

            String clientUuid = UUID.randomUUID().toString();
            // The receipt number is "OFF-" plus the first 8 characters of the random UUID,
            // upper-cased. Those characters are the hex block before the first hyphen, so
            // "3f2a9c1b-…" gives "OFF-3F2A9C1B".
            String provisional = "OFF-" + clientUuid.substring(0, 8).toUpperCase();

            List<SaleResponse.ReceiptItem> receiptItems = new ArrayList<>();
            double total = 0;
            for (CartItem cartItem : cartItems) {
                if (!cartItem.isFree()) {
                    // For example, price 1.5 × qty 4 adds 6.0. A free line adds nothing but is
                    // still listed and still takes stock.
                    total += cartItem.getProduct().getPrice() * cartItem.getQuantity();
                }
                receiptItems.add(new SaleResponse.ReceiptItem(
                        cartItem.getProduct().getId(),
                        cartItem.getProduct().getName(),
                        cartItem.getQuantity(),
                        cartItem.getProduct().getPrice(),
                        cartItem.isFree() ? 0 : cartItem.getProduct().getPrice() * cartItem.getQuantity(),
                        cartItem.isFree()
                ));
                // Stock is taken for every line, free ones included, by the full line quantity.
                db.productDao().decrementStock(cartItem.getProduct().getId(), cartItem.getQuantity());
            }

            PendingSaleEntity pending = new PendingSaleEntity();
            pending.clientUuid = clientUuid;
            pending.cashSessionId = session.sessionId;
            pending.createdAtDeviceEpochMs = System.currentTimeMillis();
            pending.items = receiptItems;
            pending.totalAmount = total;
            // Fall back to the device label when no username is stored.
            pending.cashierName = prefs.getString(
                    "username",
                    prefs.getString("device_label", "TPE"));
            pending.provisionalReceiptNumber = provisional;
            pending.status = PendingSaleEntity.STATUS_PENDING;
            db.pendingSaleDao().insert(pending);

            // Re-posts the catalogue so the stock decremented above shows at once.
            postProductsFromCache();
            // Runs after the pending row is inserted. A failed insert leaves the cart intact.
            clearCart();

            SaleResponse synthetic = new SaleResponse();
            synthetic.setSuccess(true);
            synthetic.setReceipt(pending.toReceiptData());
            saleResult.postValue(ApiResponse.success(synthetic));

            // Sync right away when online.
            if (isOnline()) {
                // After the sync, only the blocked flag is refreshed. This also uses the new
                // last-successful-sync time.
                syncRepository.runSync(outcome -> refreshOfflineBlockedState());
            }
        });
    }

    public void resetSaleResult() {
        saleResult.setValue(ApiResponse.idle());
    }
}
