package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.models.SaleItemRequest;
import com.zenrabex.ecafette.models.SaleRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;

/** Jobs 14 à 18 : l'historique tel que MainActivity l'héberge (premier onglet). */
public class HistoryTest extends AppTestSupport {

    private MainActivity activity;
    private RecyclerView list;

    private void sellOnServer(SaleItemRequest... items) throws Exception {
        ApiClient.getInstance().createSale("Bearer " + prefs.getString("token", null),
                new SaleRequest(Arrays.asList(items), 12)).execute();
    }

    private void openHistory() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.rvSalesHistory);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        idleFor(300);
    }

    private String textOf(int id) {
        return plain(((TextView) activity.findViewById(id)).getText());
    }

    private View row(int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void pickPeriod(int button, String positive, LocalDate from, LocalDate to) {
        activity.findViewById(button).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePickerStart))
                .updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        ((DatePicker) dialog.findViewById(R.id.datePickerEnd))
                .updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void serverSalesFollowThisDeviceUnsyncedOnesWithStatsAndSessionSplit() throws Exception {
        login();
        sellOnServer(new SaleItemRequest(1, 2, false));
        CachedSessionEntity session = new CachedSessionEntity();
        session.sessionId = 12;
        session.isClosed = false;
        bg(() -> db().sessionDao().save(session));
        pendingSale("loc", 12, "PENDING", line(2, "Thé", 1, 400));
        pendingSale("done", 12, "SYNCED", line(3, "Croissant", 1, 600));
        openHistory();

        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = row(0).findViewById(R.id.tvSaleReceiptNumber);
        assertEquals("Reçu #OFF-LOC", first.getText().toString());
        assertEquals("Non synchronisée", ((TextView) row(0).findViewById(R.id.tvSaleSyncStatus)).getText().toString());
        assertEquals("Reçu #V000001", ((TextView) row(1).findViewById(R.id.tvSaleReceiptNumber)).getText().toString());
        assertEquals("1 400 FCFA", textOf(R.id.tvTotalSales));
        assertEquals("2", textOf(R.id.tvSalesCount));
        assertEquals("700 FCFA", textOf(R.id.tvAverageTicket));
        assertEquals("600 FCFA", textOf(R.id.tvSessionSynced));
        assertEquals("400 FCFA", textOf(R.id.tvSessionUnsynced));
    }

    @Test
    public void unreachableServerListsThisDeviceSalesOnly() throws Exception {
        login();
        pendingSale("loc", 12, "PENDING", line(2, "Thé", 1, 400));
        pendingSale("done", 12, "SYNCED", line(3, "Croissant", 1, 600));
        pointAt(DEAD_URL);
        openHistory();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hors-ligne : ventes de cet appareil non encore synchronisées", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAndErrorStatesThenRetryAndPullToRefresh() throws Exception {
        login();
        pointAt(DEAD_URL);
        openHistory();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorState).getVisibility());
        assertTrue(textOf(R.id.tvErrorMessage).startsWith("Erreur réseau"));

        pointAt(server.baseUrl());
        activity.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> activity.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals("Aucune vente trouvée", textOf(R.id.tvEmptyMessage));

        sellOnServer(new SaleItemRequest(1, 1, false));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        pullToRefresh(swipe);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statsLayout).getVisibility());
    }

    @Test
    public void dateFilterListsOnlyThatPeriod() throws Exception {
        login();
        sellOnServer(new SaleItemRequest(1, 1, false));
        pendingSale("loc", 12, "PENDING", line(2, "Thé", 1, 400)); // du jour, heure de l'appareil
        openHistory();
        LocalDate today = LocalDate.now(java.time.ZoneOffset.UTC);
        pickPeriod(R.id.btnFilter, "Filtrer", today.minusDays(4), today.minusDays(2));
        waitFor(() -> activity.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        pickPeriod(R.id.btnFilter, "Filtrer", today.minusDays(1), today.plusDays(1));
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void tappingASaleOpensItsDetails() throws Exception {
        login();
        sellOnServer(new SaleItemRequest(1, 2, false), new SaleItemRequest(3, 1, false));
        openHistory();
        row(0).performClick();
        idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems).getRootView();
        assertEquals("Reçu #V000001", ((TextView) sheet.findViewById(R.id.tvReceiptNumber)).getText().toString());
        assertEquals("1 600 FCFA", plain(((TextView) sheet.findViewById(R.id.tvTotalAmount)).getText()));
        assertEquals(2, ((RecyclerView) sheet.findViewById(R.id.rvItems)).getAdapter().getItemCount());

        activity.recreate(); // rotation : la fiche revient avec sa vente
        idle();
        sheet = ShadowDialog.getLatestDialog().findViewById(R.id.rvItems).getRootView();
        assertEquals("Reçu #V000001", ((TextView) sheet.findViewById(R.id.tvReceiptNumber)).getText().toString());
    }

    @Test
    public void printingASaleNeedsAPrinterThenWritesTheReceiptAfterTheControlStub() throws Exception {
        login();
        sellOnServer(new SaleItemRequest(1, 2, false));
        bg(() -> new com.zenrabex.ecafette.repository.SyncRepository(prefs, db()).runSyncBlocking());
        openHistory();
        row(0).findViewById(R.id.btnPrintReceipt).performClick();
        assertEquals("Veuillez configurer l'imprimante dans les paramètres", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream paper = printer();
        prefs.edit().putBoolean("print_control_stub", true).putString("device_label", "Caisse 1").commit();
        row(0).findViewById(R.id.btnPrintReceipt).performClick();
        waitFor(() -> ShadowToast.showedToast("✅ Reçu imprimé"));
        String receipt = text(paper);
        int stub = receipt.indexOf("*** TALON DE CONTROLE ***");
        int title = receipt.indexOf("Cafeteria du Centre - Recu");
        assertTrue(stub >= 0 && title > stub);
        assertTrue(receipt.contains("Appareil: Caisse 1"));
        assertTrue(receipt.contains("  2x Cafe - 1000 FCFA"));
        assertTrue(receipt.contains("Tel: +228 90 00 00 00"));
        assertTrue(receipt.contains("   2 x 500 FCFA"));
        assertTrue(receipt.contains("\u001bE\u0001TOTAL: 1 000 FCFA\n\u001bE\u0000"));
        assertTrue(receipt.endsWith("\n\n\u001dV\u0001"));
    }

    @Test
    public void periodReportPrintsOneLinePairPerSaleWithCountAndTotal() throws Exception {
        login();
        sellOnServer(new SaleItemRequest(1, 2, false));
        sellOnServer(new SaleItemRequest(2, 1, false));
        openHistory();
        ByteArrayOutputStream paper = printer();
        LocalDate today = LocalDate.now(java.time.ZoneOffset.UTC);
        pickPeriod(R.id.btnPrintPeriod, "Imprimer", today, today);
        waitFor(() -> ShadowToast.showedToast("✅ Bordereau imprimé"));
        String report = text(paper);
        String day = String.format("%02d/%02d/%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        assertTrue(report.contains("Du " + day + " au " + day));
        assertTrue(report.contains("V000002 - "));
        assertTrue(report.contains("  caissier  >>> 400 FCFA"));
        assertTrue(report.contains("V000001 - "));
        assertTrue(report.contains("  caissier  >>> 1 000 FCFA"));
        assertTrue(report.contains("2 vente(s)"));
        assertTrue(report.contains("TOTAL: 1 400 FCFA"));
    }
}
