/*
 * Extends the library PDF view so that every zoomTo call reports the resulting zoom to one
 * optional listener, which setZoomListener can set or replace at any time.
 */
package com.fenveza.pdfreader.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

public class ZoomPDFView extends PDFView {

    private ZoomListener zoomListener;

    public interface ZoomListener {
        void onZoomChanged(float zoom);
    }

    public ZoomPDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;
    }

    @Override
    public void zoomTo(float zoom) {
        super.zoomTo(zoom);
        if (zoomListener != null) {
            // Passes getZoom() after the super call rather than the argument, so the listener gets
            // the level the view reports.
            zoomListener.onZoomChanged(getZoom());
        }
    }
}
