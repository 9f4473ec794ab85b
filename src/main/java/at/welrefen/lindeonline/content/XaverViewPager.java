/*
 * A ViewPager that stops claiming touch gestures for page swipes while the current PDF page is
 * zoomed in, so the drag reaches the PDF view for panning instead of changing pages. In all other
 * cases ViewPager's normal interception decides.
 */
package at.welrefen.lindeonline.content;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.radaee.reader.PDFLayoutView;

public class XaverViewPager extends ViewPager {

    public XaverViewPager(Context context) {
        super(context);
    }

    public XaverViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Disable swiping if zoom is greater 1
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Blocking scrolls while Zoom is enabled in PDFs
        if (getAdapter() instanceof PdfPageAdapter) {
            PdfPageAdapter pdfPageAdapter = (PdfPageAdapter) getAdapter();
            if (pdfPageAdapter.isPdfVisible()) {
                boolean isZoomed = false;
                if (pdfPageAdapter.hasCurrentView()) {
                    PDFLayoutView pdfLayoutView = pdfPageAdapter.getCurrentPdfView();
                    // A PDF view with no layout yet counts as not zoomed.
                    if (pdfLayoutView.m_layout != null) {
                        if (pdfLayoutView.m_layout.vGetZoom() > 1) {
                            isZoomed = true;
                        }
                    }
                }
                if (isZoomed) {
                    // Returning false leaves the gesture with the child PDF view.
                    return false;
                }
            }
        }

        return super.onInterceptTouchEvent(event);
    }
}
