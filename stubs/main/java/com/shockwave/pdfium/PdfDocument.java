package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

/**
 * Stand-in for pdfium-android's PdfDocument, whose native renderer cannot load here: the page
 * sizes of an opened file, in PDF points, as PdfiumCore read them, and the file's descriptor,
 * which closing the document closes.
 */
public class PdfDocument {
    final float[][] pageSizesInPoints;
    ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(float[][] pageSizesInPoints) {
        this.pageSizesInPoints = pageSizesInPoints;
    }

    /**
     * The document's information; the stand-in reads none.
     */
    public static class Meta {
    }

    /**
     * An outline entry; the stand-in reads none.
     */
    public static class Bookmark {
    }

    /**
     * A link on a page; the stand-in reads none.
     */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
