/*
 * Part of the device stand-in (see Device): Android renders PdfDocument pages natively, which the JVM lacks. This
 * stands in for that renderer: the app's code runs as on a device, and the document it writes is a PDF with its
 * pages at their sizes, left blank.
 */
package stubs.host;

import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class HostPdfDocumentShadow {
    private static final List<int[]> PAGES = new ArrayList<>();
    private final List<int[]> mPages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle shared by every document, where Android returns a native one per
        // document.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
            int bottom) {
        synchronized (PAGES) {
            PAGES.add(new int[] {width, height});
            return PAGES.size();
        }
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        synchronized (PAGES) {
            mPages.add(PAGES.get(PAGES.size() - 1));
        }
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // chunk is ignored; the file is built whole in memory and written at once in US-ASCII,
        // each page holding only a MediaBox.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < mPages.size(); i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        String[] objects = new String[2 + mPages.size()];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>";
        for (int i = 0; i < mPages.size(); i++) {
            objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mPages.get(i)[0] + " "
                    + mPages.get(i)[1] + "] >>";
        }
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Frees nothing, where Android releases the native document.
     */
    @Implementation
    protected void nativeClose(long document) {
    }
}
