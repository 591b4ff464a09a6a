package gardedor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTML editor kit whose view for the document's root element draws the page at the zoom factor
 * kept in the document property "ZOOM_FACTOR" (null means 1.0). The BODY view inside it stays
 * unscaled and is kept in bodyView, whose spans give the content's size at 100%.
 */
public class ScaledHtmlEditorKit extends HTMLEditorKit {

	/** The view made for the BODY element of the document being shown. */
	View bodyView;

	private final ViewFactory viewFactory = new HTMLFactory() {
		@Override
		public View create(Element elem) {
			if (elem.getParentElement() == null) {
				return new ScaledRootView(elem);
			}
			View view = super.create(elem);
			if (elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
				bodyView = view;
			}
			return view;
		}
	};

	@Override
	public ViewFactory getViewFactory() {
		return viewFactory;
	}

	/**
	 * Lays its children out at its size divided by the factor, then paints them, reports its spans
	 * and maps points and positions through the factor.
	 */
	private static class ScaledRootView extends BlockView {

		private double layoutZoom = 1.0d;

		ScaledRootView(Element elem) {
			super(elem, View.Y_AXIS);
		}

		private double getZoomFactor() {
			Double zoomFactor = (Double) getDocument().getProperty(ScaledHtmlTextPane.PROP_ZOOM_FACTOR);
			return zoomFactor == null ? 1.0d : zoomFactor.doubleValue();
		}

		@Override
		public void setSize(float width, float height) {
			double zoom = getZoomFactor();
			if (zoom != layoutZoom) {
				// The preferred size changes with the factor: the pane is laid out again.
				layoutZoom = zoom;
				preferenceChanged(null, true, true);
			}
			super.setSize((float) (width / zoom), (float) (height / zoom));
		}

		/** Lays out at the given allocation and returns it unscaled, at the origin. */
		private Rectangle unscaled(Rectangle alloc) {
			setSize(alloc.width, alloc.height);
			double zoom = getZoomFactor();
			return new Rectangle(0, 0, (int) (alloc.width / zoom), (int) (alloc.height / zoom));
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle alloc = allocation.getBounds();
			double zoom = getZoomFactor();
			AffineTransform old = g2.getTransform();
			g2.translate(alloc.x, alloc.y);
			g2.scale(zoom, zoom);
			super.paint(g2, unscaled(alloc));
			g2.setTransform(old);
		}

		@Override
		public float getMinimumSpan(int axis) {
			return (float) (super.getMinimumSpan(axis) * getZoomFactor());
		}

		@Override
		public float getPreferredSpan(int axis) {
			return (float) (super.getPreferredSpan(axis) * getZoomFactor());
		}

		@Override
		public float getMaximumSpan(int axis) {
			return (float) (super.getMaximumSpan(axis) * getZoomFactor());
		}

		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			Rectangle alloc = a.getBounds();
			Rectangle r = super.modelToView(pos, unscaled(alloc), b).getBounds();
			double zoom = getZoomFactor();
			return new Rectangle(alloc.x + (int) (r.x * zoom), alloc.y + (int) (r.y * zoom),
					(int) Math.ceil(r.width * zoom), (int) Math.ceil(r.height * zoom));
		}

		@Override
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			Rectangle alloc = a.getBounds();
			double zoom = getZoomFactor();
			return super.viewToModel((float) ((x - alloc.x) / zoom), (float) ((y - alloc.y) / zoom),
					unscaled(alloc), bias);
		}
	}
}
