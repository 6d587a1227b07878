/*
 * Builds a fixed-width receipt image in two steps: it records an ordered list of drawable blocks,
 * then renders them top to bottom onto a white bitmap. Every public adder appends one block and
 * one matching LineEntry at the same index, so callers also get a text preview that mirrors the
 * picture. withHeader, controlStub and brandFooter are built only from the simpler adders. build
 * first adds up every block height, plus top and bottom padding, to size the bitmap, then walks
 * the blocks again and moves a y cursor down by the same heights.
 */
package com.zenrabex.ecafette.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Dessine le reçu sur un Bitmap.
 */
public class ReceiptCanvasBuilder {

    /**
     * Type de ligne ; même liste que les blocs Canvas.
     */
    public enum LineKind {
        /**
         * TITLE is used both for centred text and for the logo image; SEPARATOR and FEED entries
         * carry null text.
         */
        TITLE, NORMAL, BOLD, SEPARATOR, FEED
    }

    /**
     * Une entrée d'aperçu reçu (aligné sur {@link #blocks}).
     */
    public static class LineEntry {
        public final LineKind kind;
        public final String text;
        /**
         * Nombre de lignes vides quand kind == FEED, sinon 0.
         */
        public final int feedLines;

        LineEntry(LineKind kind, String text, int feedLines) {
            this.kind = kind;
            this.text = text;
            this.feedLines = feedLines;
        }
    }

    private final List<Block> blocks = new ArrayList<>();
    /**
     * Kept in step with blocks: each adder pushes to both lists, so index i of one describes index
     * i of the other.
     */
    private final List<LineEntry> lineEntries = new ArrayList<>();

    /**
     * Returns the live internal list, so entries added later also show up in a list obtained
     * earlier.
     */
    public List<LineEntry> getLineEntries() {
        return lineEntries;
    }

    /**
     * Bitmap width in pixels; the centre, the separator ends and the logo fit are all derived from
     * it.
     */
    private static final int WIDTH = 384;
    /**
     * Margin on all four sides; a logo may be at most 384 - 2 * 14 = 356 px wide.
     */
    private static final int PADDING = 14;

    private final Paint normalPaint;
    private final Paint boldPaint;
    private final Paint titlePaint;

    /**
     * These three paints are shared by every TextBlock this builder creates, and each text height
     * is read from their font metrics.
     */
    public ReceiptCanvasBuilder() {
        normalPaint = newPaint(Typeface.DEFAULT, 24, Paint.Align.LEFT);
        boldPaint = newPaint(Typeface.DEFAULT_BOLD, 24, Paint.Align.LEFT);
        titlePaint = newPaint(Typeface.DEFAULT_BOLD, 26, Paint.Align.CENTER);
    }

    private static Paint newPaint(Typeface typeface, float sizePx, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(sizePx);
        p.setColor(Color.BLACK);
        p.setTextAlign(align);
        return p;
    }

    /**
     * Centred, because TextBlock.draw uses the middle of the bitmap as x when the paint is
     * CENTER-aligned.
     */
    public ReceiptCanvasBuilder title(String text) {
        blocks.add(new TextBlock(text, titlePaint));
        lineEntries.add(new LineEntry(LineKind.TITLE, text, 0));
        return this;
    }

    /**
     * Affiche un logo bitmap (pour la marque).
     */
    public ReceiptCanvasBuilder logo(Bitmap logo) {
        blocks.add(new ImageBlock(logo, WIDTH, PADDING));
        // A LineEntry holds only text, so the preview records a fixed title text for the image.
        lineEntries.add(new LineEntry(LineKind.TITLE, "GinkGo", 0));
        return this;
    }

    /**
     * Talon de contrôle imprimé en tête du reçu.
     */
    public ReceiptCanvasBuilder controlStub(String receiptInfoName, String receiptInfoAddress,
                                            String receiptInfoPhone, String cashierName, String deviceName,
                                            List<String> itemLines) {
        boldLine("*** TALON DE CONTROLE ***");
        // Optional lines are skipped when null or blank and trimmed otherwise; the cashier and
        // device lines below always print, with a dash for a null or empty value.
        if (receiptInfoName != null && !receiptInfoName.trim().isEmpty()) {
            line(receiptInfoName.trim());
        }
        if (receiptInfoAddress != null && !receiptInfoAddress.trim().isEmpty()) {
            line(receiptInfoAddress.trim());
        }
        if (receiptInfoPhone != null && !receiptInfoPhone.trim().isEmpty()) {
            line("T\u00e9l: " + receiptInfoPhone.trim());
        }
        line("Caissier: " + (cashierName != null && !cashierName.isEmpty() ? cashierName : "-"));
        line("Appareil: " + (deviceName != null && !deviceName.isEmpty() ? deviceName : "-"));
        if (itemLines != null && !itemLines.isEmpty()) {
            line("Articles vendus:");
            for (String itemLine : itemLines) {
                // Each item is indented by two spaces under its heading.
                line("  " + itemLine);
            }
        }
        separator();
        // The stub ends with a separator and one 20 px spacer, which keep it apart from the
        // receipt header.
        return feed(1);
    }

    public static ReceiptCanvasBuilder withHeader(String shopName, String shopAddress, String shopPhone,
                                                  boolean includeControlStub,
                                                  String cashierName, String deviceName,
                                                  List<String> stubItemLines) {
        ReceiptCanvasBuilder b = new ReceiptCanvasBuilder();
        // The stub is drawn before the title and reuses the shop name, address and phone as its
        // own header lines.
        if (includeControlStub) {
            b.controlStub(shopName, shopAddress, shopPhone, cashierName, deviceName, stubItemLines);
        }
        // A null or blank shop name falls back to a fixed brand name; the receipt suffix is always
        // appended.
        String title = (shopName != null && !shopName.trim().isEmpty() ? shopName.trim() : "GinkGo") + " - Re\u00e7u";
        b.title(title);
        if (shopAddress != null && !shopAddress.trim().isEmpty()) {
            b.line(shopAddress.trim());
        }
        if (shopPhone != null && !shopPhone.trim().isEmpty()) {
            b.line("T\u00e9l: " + shopPhone.trim());
        }
        b.separator();
        return b;
    }

    /**
     * Ajoute la mention de la marque en pied de reçu.
     */
    public ReceiptCanvasBuilder brandFooter() {
        // One blank 20 px line separates the footer from the content above it.
        feed(1);
        line("GinkGo - produit de Sample Studio");
        return this;
    }

    public ReceiptCanvasBuilder line(String text) {
        blocks.add(new TextBlock(text, normalPaint));
        lineEntries.add(new LineEntry(LineKind.NORMAL, text, 0));
        return this;
    }

    public ReceiptCanvasBuilder boldLine(String text) {
        blocks.add(new TextBlock(text, boldPaint));
        lineEntries.add(new LineEntry(LineKind.BOLD, text, 0));
        return this;
    }

    public ReceiptCanvasBuilder separator() {
        blocks.add(new SeparatorBlock());
        lineEntries.add(new LineEntry(LineKind.SEPARATOR, null, 0));
        return this;
    }

    /**
     * Reserves lines times 20 px of empty space; for example, feed(2) takes 40 px and draws
     * nothing.
     */
    public ReceiptCanvasBuilder feed(int lines) {
        blocks.add(new SpacerBlock(lines));
        lineEntries.add(new LineEntry(LineKind.FEED, null, lines));
        return this;
    }

    public Bitmap build() {
        // Top and bottom padding are counted first; for example, a separator followed by feed(1)
        // gives 28 + 16 + 20 = 64 px.
        int height = PADDING * 2;
        for (Block b : blocks) {
            height += b.height();
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Drawing must advance y by the same heights used for sizing, or the last blocks would
        // fall outside the bitmap.
        int y = PADDING;
        for (Block b : blocks) {
            b.draw(canvas, y);
            y += b.height();
        }
        return bitmap;
    }

    /**
     * Each block reports the vertical space it takes and draws itself with y as its top edge.
     */
    private interface Block {
        int height();

        void draw(Canvas canvas, int y);
    }

    private static class TextBlock implements Block {
        private final String text;
        private final Paint paint;

        TextBlock(String text, Paint paint) {
            this.text = text;
            this.paint = paint;
        }

        @Override
        public int height() {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Line height is the full font extent from top to bottom, rounded up, plus 6 px of
            // spacing.
            return (int) Math.ceil(fm.bottom - fm.top) + 6;
        }

        @Override
        public void draw(Canvas canvas, int y) {
            float x;
            // With CENTER alignment, drawText treats x as the middle of the text; other paints
            // start at the left margin.
            if (paint.getTextAlign() == Paint.Align.CENTER) {
                x = WIDTH / 2f;
            } else {
                x = PADDING;
            }
            // fm.top is negative, so subtracting it moves the baseline down until the tallest
            // glyph touches y.
            float baseline = y - paint.getFontMetrics().top;
            canvas.drawText(text, x, baseline, paint);
        }
    }

    private static class SeparatorBlock implements Block {
        /**
         * Shared by all separators and set up once when the class loads.
         */
        private static final Paint LINE_PAINT = new Paint();

        static {
            LINE_PAINT.setColor(Color.BLACK);
            LINE_PAINT.setStrokeWidth(2f);
        }

        @Override
        public int height() {
            return 16;
        }

        @Override
        public void draw(Canvas canvas, int y) {
            // The 2 px line sits in the middle of the 16 px band and runs from margin to margin.
            float midY = y + 8f;
            canvas.drawLine(PADDING, midY, WIDTH - PADDING, midY, LINE_PAINT);
        }
    }

    private static class SpacerBlock implements Block {
        private final int lines;

        SpacerBlock(int lines) {
            this.lines = lines;
        }

        @Override
        public int height() {
            return 20 * lines;
        }

        @Override
        public void draw(Canvas canvas, int y) {
        }
    }

    private static class ImageBlock implements Block {
        private final Bitmap bitmap;
        private final int canvasWidth;

        private final int drawWidth;
        private final int drawHeight;

        ImageBlock(Bitmap bitmap, int canvasWidth, int padding) {
            this.bitmap = bitmap;
            this.canvasWidth = canvasWidth;
            // A logo wider than the space between the margins is scaled down with its aspect ratio
            // kept; a narrower one keeps its size and is not enlarged.
            int maxW = canvasWidth - padding * 2;
            if (bitmap.getWidth() > maxW) {
                this.drawWidth = maxW;
                // For example, a 400 x 200 logo gets scale = 356 / 400 = 0.89 and is drawn at 356
                // x 178.
                float scale = (float) maxW / bitmap.getWidth();
                this.drawHeight = Math.round(bitmap.getHeight() * scale);
            } else {
                this.drawWidth = bitmap.getWidth();
                this.drawHeight = bitmap.getHeight();
            }
        }

        @Override
        public int height() {
            return drawHeight + 10;
        }

        @Override
        public void draw(Canvas canvas, int y) {
            // Centres the image horizontally: for a 356 px wide logo, left = (384 - 356) / 2 = 14
            // and right = (384 + 356) / 2 = 370.
            int left = (canvasWidth - drawWidth) / 2;
            Rect dst = new Rect(left, y, (canvasWidth + drawWidth) / 2, y + drawHeight);
            // A null source rect draws the whole bitmap, stretched to fill dst.
            canvas.drawBitmap(bitmap, null, dst, null);
        }
    }
}
