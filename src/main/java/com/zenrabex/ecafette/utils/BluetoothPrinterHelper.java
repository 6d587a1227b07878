package com.zenrabex.ecafette.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Driver d'impression Bluetooth thermique (RFCOMM / SPP) avec commandes ESC/POS.
 * <p>
 * Envoi de commandes ESC/POS, impression de reçus (texte ou bitmap via
 * {@link ReceiptCanvasBuilder}), rendu PDF, et impression asynchrone exclusive
 * protégée par un chien de garde.
 */
public class BluetoothPrinterHelper {

    private static final long CONNECT_TIMEOUT_MS = 6000L;
    private static final long PRINT_WATCHDOG_MS = 25000L;

    private static final String TAG = "BluetoothPrinter";
    
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    // Exécuteur des impressions asynchrones
    private static final ExecutorService PRINT_EXECUTOR = Executors.newCachedThreadPool();

    // Une seule impression asynchrone à la fois
    private static volatile boolean printing = false;
    // Génération de l'impression en cours : un résultat d'une génération périmée est ignoré
    private static final AtomicInteger printGeneration = new AtomicInteger(0);

    // ===== Commandes ESC/POS =====
    private static final byte[] ESC_INIT = {0x1B, 0x40};
    private static final byte[] ESC_BOLD_ON = {0x1B, 0x45, 0x01};
    private static final byte[] ESC_BOLD_OFF = {0x1B, 0x45, 0x00};
    private static final byte[] ESC_DOUBLE_WIDTH_ON = {0x1D, 0x21, 0x10};
    private static final byte[] ESC_DOUBLE_WIDTH_OFF = {0x1D, 0x21, 0x00};
    
    private static final byte[] ESC_FEED_LINE = {0x0A};
    private static final byte[] ESC_CUT_PAPER = {0x1D, 0x56, 0x01};
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private Context context;
    private float scaleFactor = 8f;

    /**
     * Lance une impression texte du reçu en arrière-plan ; le résultat est remis via
     * le handler. Si l'impression dépasse PRINT_WATCHDOG_MS, le chien de garde libère
     * l'impression et signale l'expiration du délai.
     */
    public static void printAsync(Context context, CanvasSupplier canvasSupplier, Handler mainHandler,
            PrintResultCallback callback) {
        if (printing) {
            mainHandler.post(() -> callback.onResult(false, "Une impression est déjà en cours"));
            return;
        }
        printing = true;
        final int generation = printGeneration.incrementAndGet();
        Future<?> future = PRINT_EXECUTOR.submit(() -> {
            BluetoothPrinterHelper helper = new BluetoothPrinterHelper(context);
            boolean success = false;
            String error;
            try {
                ReceiptCanvasBuilder builder = canvasSupplier.build();
                if (!helper.connect()) {
                    error = "Imprimante non connectée";
                } else {
                    try {
                        success = helper.printReceiptAsText(builder);
                        error = success ? null : "Erreur d'impression";
                    } finally {
                        helper.close();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Erreur inattendue à l'impression", e);
                error = e.getMessage();
            }
            if (printGeneration.get() == generation) {
                printing = false;
                final boolean result = success;
                final String message = error;
                mainHandler.post(() -> callback.onResult(result, message));
            } else {
                Log.e(TAG, "Impression terminée après expiration du délai (résultat ignoré)");
            }
        });
        new Thread(() -> {
            try {
                future.get(PRINT_WATCHDOG_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (printGeneration.get() == generation) {
                    Log.e(TAG, "Chien de garde : impression bloquée au-delà de " + PRINT_WATCHDOG_MS
                            + "ms, libération forcée");
                    printGeneration.incrementAndGet();
                    printing = false;
                    mainHandler.post(() -> callback.onResult(false, "Délai d'impression dépassé"));
                }
            } catch (Exception ignored) {
            }
        }, "printer-watchdog").start();
    }

    public void setScaleFactor(float scaleFactor){
        this.scaleFactor = scaleFactor;
    }

    public BluetoothPrinterHelper(Context context) {
        this.context = context;
    }

    /** Adresse MAC configurée dans les préférences (sans connexion). */
    private String getPrinterMac() {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return prefs.getString("printer_mac", null);
    }

    /**
     * Se connecte à l'imprimante configurée, en 3 essais au plus : 1 = socket SPP
     * standard, 2+ = canal RFCOMM 1 forcé.
     */
    public boolean connect() {
        String mac = getPrinterMac();
        if (mac == null || mac.isEmpty()) {
            Log.e(TAG, "Adresse MAC non configurée");
            return false;
        }

        // Vérifier les permissions (runtime) avant d'utiliser l'API Bluetooth :
        // BLUETOOTH_CONNECT si requis (Android 12+), et ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission BLUETOOTH_CONNECT manquante");
                return false;
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permission ACCESS_FINE_LOCATION manquante");
            return false;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Bluetooth non disponible");
            return false;
        }

        // Arrêt de toute découverte en cours avant la connexion.
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException ignored) {
        }

        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Adresse MAC invalide: " + e.getMessage());
            return false;
        }

        IOException lastError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                socket = openSocket(device, attempt);
                connectWithTimeout(socket, CONNECT_TIMEOUT_MS);
                outputStream = socket.getOutputStream();
                Log.d(TAG, "Connexion Bluetooth établie (essai " + attempt + ")");
                return true;
            } catch (IOException e) {
                lastError = e;
                closeQuietly();
                if (attempt < 3) {
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Erreur connexion: " + e.getMessage());
                closeQuietly();
                return false;
            }
        }
        Log.e(TAG, "Erreur connexion après 3 essais: "
                + (lastError != null ? lastError.getMessage() : ""));
        return false;
    }

    /**
     * Connexion bornée dans le temps.
     *
     * La connexion bloquante est lancée dans un thread dédié : si elle n'aboutit pas
     * avant le délai, on ferme le socket et on lève une IOException, ce qui permet
     * les essais suivants.
     */
    private void connectWithTimeout(BluetoothSocket sock, long timeoutMs) throws IOException {
        final IOException[] result = new IOException[1];
        final Object lock = new Object();
        final boolean[] done = new boolean[1];

        Thread connectThread = new Thread(() -> {
            try {
                sock.connect();
            } catch (IOException e) {
                result[0] = e;
            } catch (Exception e) {
                result[0] = new IOException(e);
            } finally {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        }, "printer-connect");
        connectThread.setDaemon(true);
        connectThread.start();

        synchronized (lock) {
            if (!done[0]) {
                try {
                    lock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (!done[0]) {
            Log.e(TAG, "Délai de connexion dépassé (" + timeoutMs + "ms), abandon");
            try {
                sock.close();
            } catch (IOException ignored) {
            }
            throw new IOException("Délai de connexion dépassé");
        }
        if (result[0] != null) {
            throw result[0];
        }
    }

    /** Crée le socket selon le numéro d'essai (cf. {@link #connect()}). */
    private BluetoothSocket openSocket(BluetoothDevice device, int attempt) throws IOException {
        if (attempt == 1) {
            return device.createRfcommSocketToServiceRecord(PRINTER_UUID);
        }
        try {
            Method m = device.getClass()
                    .getMethod("createRfcommSocket", int.class);
            return (BluetoothSocket) m.invoke(device, 1);
        } catch (Exception e) {
            throw new IOException("Repli RFCOMM impossible: " + e.getMessage());
        }
    }

    /**
     * Ferme la connexion après une courte attente laissant le tampon RFCOMM se vider.
     */
    public void close() {
        try {
            Thread.sleep(800L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            if (outputStream != null) outputStream.close();
            if (socket != null) socket.close();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Erreur fermeture: " + e.getMessage());
        } finally {
            outputStream = null;
            socket = null;
        }
    }

    /**
     * Vérifie si la connexion est active
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Envoie des données brutes vers l'imprimante
     */
    private void write(byte[] data) throws IOException {
        outputStream.write(data);
    }

    /**
     * Transforme le texte en octets pour l'imprimante : normalisation NFD,
     * retrait des accents (marques combinantes),
     * remplacement des espaces insécables (U+00A0/U+202F/U+2009) par des espaces,
     * puis encodage ISO-8859-1.
     */
    private static byte[] textBytes(String text) {
        if (text == null) return new byte[0];
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ')
                .replace('\u2009', ' ')
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    private void writeLine(String text) throws IOException {
        write(textBytes(text));
        write(ESC_FEED_LINE);
    }

    private void writeBoldLine(String text) throws IOException {
        write(ESC_BOLD_ON);
        write(textBytes(text));
        write(ESC_FEED_LINE);
        write(ESC_BOLD_OFF);
    }

    private void writeBigLine(String text) throws IOException {
        write(ESC_BOLD_ON);
        write(ESC_DOUBLE_WIDTH_ON);
        write(textBytes(text));
        write(ESC_FEED_LINE);
        write(ESC_DOUBLE_WIDTH_OFF);
        write(ESC_BOLD_OFF);
    }

    /**
     * Imprime une ligne de texte
     */
    public void printLine(String text) throws IOException {
        writeLine(text);
    }

    /**
     * Imprime une ligne de texte en gras
     */
    public void printBoldLine(String text) throws IOException {
        writeBoldLine(text);
    }

    /**
     * Imprime un titre (gras + double taille)
     */
    public void printTitle(String title) throws IOException {
        writeBigLine(title);
    }

    /**
     * Imprime une ligne de séparation
     */
    public void printSeparator() throws IOException {
        writeLine("----------------------------------------");
    }

    /**
     * Avance de N lignes
     */
    public void feedLines(int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            write(ESC_FEED_LINE);
        }
    }

    /**
     * Coupe le papier (si l'imprimante le supporte)
     */
    public void cutPaper() throws IOException {
        write(ESC_CUT_PAPER);
        outputStream.flush();
    }

    /**
     * Imprime un reçu à partir d'un ReceiptCanvasBuilder (rendu bitmap).
     */
    public boolean printReceipt(ReceiptCanvasBuilder builder) {
        if (!isConnected()) {
            Log.e(TAG, "Imprimante non connectée");
            return false;
        }

        try {
            write(ESC_INIT);

            Bitmap bitmap = builder.build();
            printImageInternal(convertToBlackAndWhite(bitmap));
            bitmap.recycle();


            feedLines(2);
            cutPaper();
            return true;

        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Erreur impression reçu: " + e.getMessage());
            return false;
        }
    }

    /**
     * Imprime directement à partir des lignes de texte du constructeur de reçu.
     */
    public boolean printReceiptAsText(ReceiptCanvasBuilder builder) {
        if (!isConnected()) {
            Log.e(TAG, "Imprimante non connectée");
            return false;
        }

        try {
            write(ESC_INIT);

            for (ReceiptCanvasBuilder.LineEntry entry : builder.getLineEntries()) {
                switch (entry.kind) {
                    case TITLE: writeBoldLine(entry.text); break;
                    case BOLD:  writeBoldLine(entry.text); break;
                    case NORMAL:  writeLine(entry.text); break;
                    case SEPARATOR: printSeparator(); break;
                    case FEED: feedLines(entry.feedLines); break;
                }
            }

            feedLines(2);
            cutPaper();
            return true;

        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Erreur impression reçu (texte): " + e.getMessage());
            return false;
        }
    }

    /**
     * Imprime un PDF depuis une chaîne base64
     */
    public boolean printPdfFromBase64(String pdfBase64, String fileName) {
        if (!isConnected()) {
            Log.e(TAG, "Imprimante non connectée");
            return false;
        }

        try {
            byte[] pdfBytes = Base64.decode(pdfBase64, Base64.DEFAULT);
            File fileTemp = new File(context.getCacheDir(), fileName + ".pdf");
            try (FileOutputStream fos = new FileOutputStream(fileTemp)) {
                fos.write(pdfBytes);
            } catch (IOException e) {
                fileTemp.delete();
                throw e;
            }
            boolean res = printPdf(fileTemp);
            fileTemp.delete();
            return res;
            
        } catch (Exception e) {
            Log.e(TAG, "Erreur impression PDF: " + e.getMessage());
            return false;
        }
    }

    /**
     * Imprime un PDF depuis un fichier
     */
    public boolean printPdf(File pdfFile) {
        if (!isConnected()) {
            Log.e(TAG, "Imprimante non connectée");
            return false;
        }

        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                
                int width = page.getWidth();
                int height = page.getHeight();                                
                
                int scaledWidth = (int)(width * scaleFactor);
                int scaledHeight = (int)(height * scaleFactor);

                Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledBitmap);
                canvas.drawColor(Color.WHITE);
                // Rendu de la page à sa taille native, puis mise à l'échelle
                Bitmap noScaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas noScaledCanvas = new Canvas(noScaledBitmap);
                noScaledCanvas.drawColor(Color.WHITE);

                
                page.render(noScaledBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleFactor, scaleFactor);
                canvas.drawBitmap(noScaledBitmap, matrix, null);
                noScaledBitmap.recycle();
                
                // Convertir en noir et blanc
                Bitmap bwBitmap = convertToBlackAndWhite(scaledBitmap);
                
                // Imprimer l'image ; un échec d'envoi arrête le PDF et le signale
                if (!printImage(bwBitmap)) {
                    page.close();
                    renderer.close();
                    fd.close();
                    return false;
                }
                
                scaledBitmap.recycle();
                bwBitmap.recycle();
                
                page.close();

                // Espacement entre les pages
                if(i < renderer.getPageCount() -1 )feedLines(3);
            }
            
            renderer.close();
            fd.close();
            
            cutPaper();
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Erreur impression PDF: " + e.getMessage());
            return false;
        }
    }

    /**
     * Imprime une image bitmap
     */
    public boolean printImage(Bitmap bitmap) {
        if (!isConnected()) {
            return false;
        }

        try {
            Bitmap bwBitmap = convertToBlackAndWhite(bitmap);
            printImageInternal(bwBitmap);
            bwBitmap.recycle();
            
            // Flush
            outputStream.flush();
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Erreur impression image: " + e.getMessage());
            return false;
        }
    }

    /**
     * Envoie un bitmap noir et blanc ligne par ligne (8 pixels par octet)
     */
    private void printImageInternal(Bitmap bitmap) throws IOException {
        // Redimensioner si trop large (384 pixels = largeur standard 58mm)
        final int MAX_WIDTH = 384;
        if (bitmap.getWidth() > MAX_WIDTH) {
            int newHeight = bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth();
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, newHeight, true);
            bitmap.recycle();
            bitmap = resized;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // Les imprimantes thermiques traitent 8 pixels par byte
        int widthBytes = (width + 7) / 8;
        
        // En-tête raster GS v 0 : largeur en octets puis hauteur, en petit-boutiste
        write(new byte[]{0x1D, 0x76, 0x30, 0x00});
        write(new byte[]{(byte) (widthBytes & 0xFF), (byte) ((widthBytes >> 8) & 0xFF),
                (byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF)});
        
        byte[] line = new byte[widthBytes];
        
        for (int y = 0; y < height; y++) {
            // Construire une ligne de pixels
            for (int x = 0; x < widthBytes; x++) {
                byte b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixelX = x * 8 + bit;
                    if (pixelX < width) {
                        int pixel = bitmap.getPixel(pixelX, y);
                        // Si le pixel est noir (faible luminosité), activer le bit
                        int gray = Color.red(pixel); // Déjà en N&B
                        if (gray < 128) {
                            b |= (0x80 >> bit);
                        }
                    }
                }
                line[x] = b;
            }
            write(line);
        }
    }

    /**
     * Convertit un bitmap en noir et blanc (seuil de luminance à 200)
     */
    private Bitmap convertToBlackAndWhite(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = original.getPixel(x, y);
                int gray = (int)(0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));                
                gray = gray < 200 ? 0:255;
                bwBitmap.setPixel(x, y, Color.rgb(gray, gray, gray));
            }
        }
        return bwBitmap;
    }


    /**
     * Callback du résultat d'une impression asynchrone (thread UI).
     */
    public interface PrintResultCallback {
        void onResult(boolean success, String errorMessage);
    }

    /** Fabrique le constructeur de reçu (effectuée hors du thread UI). */
    public interface CanvasSupplier {
        ReceiptCanvasBuilder build() throws Exception;
    }

}
