/*
 * Prints a receipt by drawing its text into a small-page PDF in the external cache directory and
 * sending it to the PrintHand app with ACTION_SEND. The premium package is tried before the free
 * one. The text is wrapped at 34 characters, grouped into pages of 27 lines, and each page is
 * drawn with a StaticLayout in 7-point monospace onto a PdfDocument page. Every print writes the
 * same printCache.pdf, replacing the last one.
 */
package org.aldevan.taro.printing.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.common.base.Splitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.aldevan.taro.printing.model.Receipt;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

public class PrintHandHelperImpl extends PrintHandHelper {

    private static final String TAG = PrintHandHelperImpl.class.getSimpleName();
    private static final String PACKAGE_NAME_PREMIUM = "com.dynamixsoftware.printhand.premium";
    private static final String PACKAGE_NAME_FREE = "com.dynamixsoftware.printhand";

    private static final String PRINT_DATA_TYPE = "application/pdf"; 


    @Override
    public boolean isPrintHandInstalled(Context context) {
        // True when either PrintHand package has an activity that accepts a PDF send intent.
        return getPrintHandIntent(context) != null;
    }

    @Override
    public boolean printReceipt(Context context, Receipt receipt) {
        // The file name is fixed, so each call overwrites the previous PDF.
        File printCache = new File(context.getExternalCacheDir().getAbsolutePath() + "/printCache.pdf");
        try {
            createPdf(receipt.toString(), printCache);
        } catch (IOException e) {
            TaroLoggerManager.getLogger().logAction(TAG, "Creating cache file to send to PrintHand failed");
            TaroLoggerManager.getLogger().logException(TAG, e);
            // A failed PDF write launches nothing, and the caller gets false.
            return false;
        }

        Intent intent = getPrintHandIntent(context);
        // Checked after writing the PDF, so the cache file is written even when PrintHand is
        // missing.
        if (intent == null)
            return false;

        Uri uri = Uri.parse("file://" + printCache.getAbsolutePath());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(PRINT_DATA_TYPE);

        context.startActivity(intent);
        return true;
    }

    /**
     * Returns the send intent bound to the premium package if an activity there resolves it,
     * otherwise to the free package, or null if neither resolves.
     */
    private static Intent getPrintHandIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent printHandIntent = new Intent(Intent.ACTION_SEND);
        printHandIntent.setType(PRINT_DATA_TYPE);
        printHandIntent.setPackage(PACKAGE_NAME_PREMIUM);
        if (printHandIntent.resolveActivity(packageManager) == null) {
            printHandIntent.setPackage(PACKAGE_NAME_FREE);
            if (printHandIntent.resolveActivity(packageManager) == null)
                printHandIntent = null;
        }
        return printHandIntent;
    }

    /**
     * Monospace makes every character the same width, so the fixed 34-character split matches the
     * width actually drawn.
     */
    private TextPaint getTextPaint(int fontSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);

        Typeface textTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        textPaint.setTypeface(textTypeface);

        return textPaint;
    }

    /**
     * Splits the text on line breaks, then cuts each line into pieces of charactersPerLine. With
     * 3, "abcdefgh" becomes "abc", "def", "gh".
     */
    public static List<String> getLines(String text, int charactersPerLine) {
        List<String> stringList = new ArrayList<>();
        Scanner scanner = new Scanner(text);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            for (String chunk : Splitter.fixedLength(charactersPerLine).split(line))
                stringList.add(chunk);
        }
        return stringList;
    }

    /**
     * Adds lines to a page, each followed by '\n', and closes the page after every linesPerPage
     * lines and at the last line. For example, 60 lines at 27 per page give pages of 27, 27 and 6
     * lines. An empty list gives no pages. linesPerPage must be positive, or the capacity division
     * throws ArithmeticException.
     */
    public static List<String> getPages(List<String> lines, int linesPerPage) {
        List<String> pages = new ArrayList<>(lines.size() / linesPerPage);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            stringBuilder.append(lines.get(i));
            stringBuilder.append('\n');
            if ((i + 1) % linesPerPage == 0 || i + 1 == lines.size()) {
                pages.add(stringBuilder.toString());
                stringBuilder = new StringBuilder();
            }
        }
        return pages;
    }


    // Page geometry differs on Android 6.0 (API 23)
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createPdf(String text, File printCache) throws IOException {
        int marginLeft;
        int marginTop;
        int pageWidth;
        int pageHeight;
        // API 23 uses smaller margins and a taller page than other versions; the width is 165 in
        // both cases.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            marginLeft = 8;
            marginTop = 7;
            pageWidth = 165;
            pageHeight = 231;
        } else {
            marginLeft = 14;
            marginTop = 13;
            pageWidth = 165;
            pageHeight = 229;
        }

        List<String> lineList = getLines(text, 34); // there are roughly 34 normal characters per line
        List<String> pageList = getPages(lineList, 27); // there are roughly 27 lines per page

        List<StaticLayout> textLayouts = new ArrayList<>(pageList.size());
        for (int i = 0; i < pageList.size(); i++) {
            StaticLayout textLayout = new StaticLayout(
                    pageList.get(i), getTextPaint(7), 165 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            textLayouts.add(textLayout);
        }

        PdfDocument document = new PdfDocument();
        for (int i = 0; i < textLayouts.size(); i++) {
            // Page numbers start at 1, and the content rect moves the drawing area in by the
            // margins.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.
                Builder(pageWidth, pageHeight, i + 1).
                setContentRect(new Rect(marginLeft, marginTop, pageWidth, pageHeight)).
                create();
            PdfDocument.Page page = document.startPage(pageInfo);
            textLayouts.get(i).draw(page.getCanvas());
            document.finishPage(page);
        }

        // The document is closed in finally whether or not the write works.
        try {
            FileOutputStream fout = new FileOutputStream(printCache);
            document.writeTo(fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            // A precise rethrow: only IOException can leave here, which matches the throws clause.
            throw e;
        } finally {
            document.close();
        }
    }
}
