package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.zenrabex.ecafette.utils.BluetoothPrinterHelper;
import com.zenrabex.ecafette.utils.ReceiptCanvasBuilder;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 19 et 24 : rendu du reçu, impression exclusive, chemin bitmap (raster ESC/POS). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest extends AppTestSupport {

    private static ReceiptCanvasBuilder receipt() {
        return ReceiptCanvasBuilder.withHeader("Cafétéria", null, null, false, "caissier", null, null)
                .line("Reçu n°: V000001").boldLine("TOTAL: 500 FCFA");
    }

    @Test
    public void onlyOnePrintRunsAtATime() throws Exception {
        printer();
        List<String> results = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothPrinterHelper.printAsync(app, PrinterTest::receipt, main, (ok, error) -> results.add(ok + ""));
        BluetoothPrinterHelper.printAsync(app, PrinterTest::receipt, main, (ok, error) -> results.add(error));
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("Une impression est déjà en cours", "true"), results);
    }

    @Test
    public void bitmapReceiptIsRenderedAndSentAsRasterImage() throws Exception {
        Bitmap bitmap = receipt().build();
        assertEquals(384, bitmap.getWidth());
        int height = bitmap.getHeight();
        boolean inked = false;
        for (int y = 0; y < height && !inked; y++) {
            for (int x = 0; x < bitmap.getWidth() && !inked; x++) {
                inked = Color.red(bitmap.getPixel(x, y)) < 128;
            }
        }
        assertTrue(inked);

        ByteArrayOutputStream paper = printer();
        BluetoothPrinterHelper helper = new BluetoothPrinterHelper(app);
        assertTrue(bg(helper::connect));
        assertTrue(bg(() -> helper.printReceipt(receipt())));
        byte[] header = {0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 48, 0, (byte) (height & 0xFF), (byte) (height >> 8)};
        waitFor(() -> paper.size() >= header.length + 48 * height + 5);
        assertTrue(Arrays.equals(header, Arrays.copyOf(paper.toByteArray(), header.length)));
        assertTrue(text(paper).endsWith("\n\n\u001dV\u0001"));
        bg(helper::close);
    }
}
