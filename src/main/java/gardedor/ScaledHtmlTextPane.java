/*
 * Shows read-only HTML through a custom editor kit and adds zoom, size and page-orientation
 * helpers. The zoom factor is kept as a document property, and the size helper scales the
 * component size by it. The unzoomed content size is read once from the kit's body view and cached
 * until a new page is loaded or the pane is cleared. That cached width decides portrait or
 * landscape printing.
 */
package gardedor;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

public class  ScaledHtmlTextPane extends JEditorPane {

	private static final long serialVersionUID = -5515735624852445595L;
	static final String PROP_ZOOM_FACTOR = "ZOOM_FACTOR";
	
	private ScaledHtmlEditorKit scaledEditorKit = new ScaledHtmlEditorKit();
	private Dimension initialContentViewDim;
	private static final boolean debug = false;

	public ScaledHtmlTextPane(String contentType) throws IOException{
		super();

		setEditorKit(scaledEditorKit);
		Document doc = this.getDocument();
		doc.putProperty("i18n", Boolean.FALSE);
		doc.putProperty("stream", null);
		
		setContentType(contentType); 
		setEditable(false);
	}
	

	@Override
	public void repaint(int x, int y, int width, int height) {
		// The requested region is ignored; the whole component is always repainted.
		super.repaint(0, 0, this.getWidth(), this.getHeight());
	}
	
	public Double getZoomFactor() {
		// Null until a zoom factor has been set.
		return (Double) this.getDocument().getProperty(PROP_ZOOM_FACTOR); 
	}

	public void setZoomFactor(double zoomFactor) {
		// Zero or negative values are ignored, so the previous factor stays.
		if (zoomFactor > 0) {
			this.getDocument().putProperty(PROP_ZOOM_FACTOR, zoomFactor);
			repaint();
		}
	}
	
	public Dimension getActualSize() {
		Double zoomFact = getZoomFactor();
		Dimension actualSize = new Dimension();
		this.getSize(actualSize);
		if (zoomFact != null) {
	        // With a factor of 1.5, a 400x300 pane reports 600x450.
	        actualSize.setSize(zoomFact * actualSize.getWidth(), zoomFact * actualSize.getHeight()); 
		}
		return actualSize;
	}
	
	public Dimension getInitialContentViewSpanSize() {
		// Cached until clear() or updatePage().
		if (initialContentViewDim == null) {
			// Fractional spans are truncated by the int casts below.
			float xspan = scaledEditorKit.bodyView.getPreferredSpan(View.X_AXIS);
			float yspan = scaledEditorKit.bodyView.getPreferredSpan(View.Y_AXIS);
			initialContentViewDim = new Dimension((int) xspan, (int) yspan);  
		}
		return initialContentViewDim;
	}
	
	public int getPreferredPageOrientation(double mediaWidth) {
		Dimension contentDim = getInitialContentViewSpanSize();

		double contentWidth = contentDim.getWidth();
		// Content 700 wide on media 595 wide gives landscape; equal widths give portrait.
		int preferredPageOrientation = (contentWidth > mediaWidth)? 
				PageFormat.LANDSCAPE: PageFormat.PORTRAIT;
		return preferredPageOrientation;
	}

	
	/**
	 * Clears the form and reads new content available at the given url. 
	 * @param pageUrl
	 * @throws IOException if the URL is null or cannot be accessed
	 */
	public void updatePage(URL pageUrl) throws IOException {
		//  Clear out the stream property of the document before loading the new page.
		Document doc = this.getDocument();
		initialContentViewDim = null;
		// Without this, setPage with the same URL would not reload the document.
		if (doc.getProperty("stream") != null) {
			doc.putProperty("stream", null);
		}
		super.setPage(pageUrl);
	}
	
	public void clear() {
		initialContentViewDim = null;
		// This removes child components only, not the document text.
		super.removeAll();
	}
}
