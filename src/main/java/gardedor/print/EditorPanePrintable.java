package gardedor.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Lays the source pane out at page content width, cuts it into stacked PagePanels, and serves them
 * as both screen preview and printable pages.
 */
public class EditorPanePrintable extends JPanel implements Pageable, Printable {

	private JEditorPane sourcePane;
	private Paper paper;
	private Insets margins;
	private ArrayList<PagePanel> pages;
	private int pageWidth;
	private int pageHeight;
	private PageFormat pageFormat;
	private static PrintRequestAttributeSet printAttribs;
	
	private static final boolean debug = true;
	private static final int PAGE_WIDTH_GAP = 50;
	public static final int PAGE_SHIFT_Y = 20;
	public static final int PAGE_SHIFT_X = 20;
	
	public EditorPanePrintable(JEditorPane pane, PageFormat pageFormat, Insets margins) {
		sourcePane = pane;
		setPrintSettings(pageFormat, margins);
	}
	
	/**
	 * Must run before getNumberOfPages or print(Graphics, ...), which read pages.
	 */
	public void doPagesLayout() {
		this.setLayout(null);
		this.removeAll();

		int contentWidth = pageWidth - margins.left - margins.right;
		// A huge height lets the view wrap at content width and report its real preferred height.
		// The pane is then sized to that height, which calculatePageInfo reads back as the total
		// content height.
		sourcePane.setSize(contentWidth, Integer.MAX_VALUE);
		Dimension d = sourcePane.getPreferredSize();
		sourcePane.setSize(contentWidth, d.height);
		View rootView = sourcePane.getUI().getRootView(sourcePane);
		
		calculatePageInfo(rootView);
		int count = pages.size();
		
		// Two page widths plus the gap, and pages stacked with PAGE_SHIFT_Y between them; e.g. 3
		// pages of height 800 give 20 + 3*820 = 2480.
		this.setPreferredSize(new Dimension(pageWidth*2 + PAGE_WIDTH_GAP, 
				PAGE_SHIFT_Y + count * (pageHeight + PAGE_SHIFT_Y)));
	}
	
	
	public void setPrintSettings(PageFormat pageFormat, Insets margins) {
		this.pageFormat = pageFormat;
		this.paper = pageFormat.getPaper();
		boolean isPortrait = pageFormat.getOrientation() == PageFormat.PORTRAIT;
		// The page format's imageable sizes are turned by its orientation, as the page is printed.
		this.pageWidth = (int) pageFormat.getImageableWidth();
		this.pageHeight = (int) pageFormat.getImageableHeight();
		this.margins = margins;

		if (debug) {
			printf("%s.Print settings: %n  page format: %s%n  page width: %d%n" +
					"  page height: %d%n  margins: %s%n  page shift: x=%d, y=%d%n"+ 
					"  page width gap: %d%n",
				  EditorPanePrintable.class.getSimpleName(), (isPortrait? "Portrait": "Landscape"), pageWidth,
					pageHeight, margins, PAGE_SHIFT_X, PAGE_SHIFT_Y, PAGE_WIDTH_GAP);
		}
	}
	
	
	private void calculatePageInfo(View rootView) {
		
		System.out.println(EditorPanePrintable.class.getSimpleName() + 
				".calculatePageInfo()");

		int contentWidth = pageWidth - margins.left - margins.right;
		int contentHeight = pageHeight - margins.top - margins.bottom;

		pages = new ArrayList<PagePanel>();
        int startY = 0;

        int sourcePaneHeight = sourcePane.getHeight();
		int endPageY = sourcePaneHeight;
		// Loops while the rest won't fit on one page. Each page ends at a cut that createPage may
		// move up. The loop only ends if createPage returns a Y beyond startY.
		while (startY + contentHeight < sourcePaneHeight) {
			endPageY = createPage(startY, contentWidth, rootView);
			startY = endPageY;
			// Once the remainder fits, the final page runs to the pane's bottom. Content shorter
			// than one page makes a single page from 0 to the pane height.
			if (startY + contentHeight >= sourcePaneHeight) {
				endPageY = sourcePaneHeight;
			}
		}
		createPage(startY, endPageY, contentWidth);
		
		int count = 0;
		for (PagePanel pi : pages) {
			
			this.add(pi);
			// Pages are stacked vertically, each pageHeight + PAGE_SHIFT_Y below the previous one.
			pi.setLocation(PAGE_SHIFT_X, PAGE_SHIFT_Y + count * (pageHeight + PAGE_SHIFT_Y));
			count++;
		}

	}
	
	/**
	 *  Use minimal calculation. just use SourcePane height
	 */
	private void createPage(int startY, int endY, int contentWidth) {
		
		//  Create PageInfo
		int pageContentHeight = endY - startY + 1; 
		// Start and end rows are both included; e.g. 0..700 gives a height of 701.
		Shape pageShape = getPageShape(0, 0, contentWidth, pageContentHeight);
		pages.add(new PagePanel(startY, endY, pageShape));

		if (debug) {
			System.out.printf("      PAGE at(%d, %d); shape (%s)%n", startY, endY, pageShape.getBounds());
		}
	}
	
	/**
	 * Scans the line at startY + content height across the page. Every leaf view crossing it pulls
	 * the cut up to its own top, and a view inside a table row that fits on a page pulls it up to
	 * the row's top.
	 * Returns the Y where the next page starts.
	 */
	private int createPage(int startY, int contentWidth, View rootView) {
		int contentHeight = pageHeight - margins.top - margins.bottom;
		int desiredY = startY + contentHeight;
		int endY = desiredY; 
		int nextStartY = endY; 
		
		if (debug) {
			System.out.printf("%n      createPage():" + 
			                  "%n      content height = %d%n" + "      desiredY = %d%n", 
					contentHeight, desiredY);
		}
		

		//  Scan for all X values of pixels on the line (Y = desired Y position where page cuts at!) 
		//   and take the "cut leaf-View" at each scanned point 
		Point p = null;
		Stack<Rectangle> processedAllocs = new Stack<Rectangle>();
		
		// Scans the whole page width, margins included, from x = 1.
		for (int x = 1; x < pageWidth; x++) {
			
			//  if the endY cuts off the view => cut off the whole row!
			
			if (p == null) {
				p = new Point(x, endY);
			}
			else p.setLocation(x, endY);
			View v = getLeafViewAtPoint(p,  rootView, sourcePane);
			if (v == null) {
				continue; 
			}

			//  get allocation of the view
			Rectangle alloc = getAllocation(v, sourcePane).getBounds();
			
			// Rectangle equality is by value, so a leaf hit at many x positions is handled once.
			if (processedAllocs.contains(alloc)) {
				continue;
			}
			
			processedAllocs.push(alloc);

			if (debug) {	
				System.out.printf("      realY (%d) cuts leaf-view: %n         %s%n"
						+ "         alloc at(%.0f,%.0f), bounds(%.0f,%.0f); (y+height) = %.0f%n", 
						endY, getViewContentString(v, false), 
						alloc.getX(), alloc.getY(), alloc.getWidth(), alloc.getHeight(), alloc.getY() + alloc.getHeight());
			}

			// A view taller than a page cannot fit on any page, so the cut is left running through
			// it.
			if (alloc.height > contentHeight) {
				
				//  The view is too big to fit in one page.
				//  Any bigger View (having height > content height of page) is ignored,
				//  e.g. an image bigger than normal page size!  
				if (debug) {
					System.out.printf("      --> ignore: view (alloc=(%d,%d)) is bigger than content%n", alloc.width, alloc.height);
				}
			}
			else {
				View row = getParentTableRowView(v);
				Rectangle rowAlloc = (row == null)? null: getAllocation(row, sourcePane).getBounds();
				// A row that cannot fit on a page starting just above it is not moved to the next page
				// either: the cut runs through it as through text outside a table.
				if (rowAlloc != null && rowAlloc.height < contentHeight) {
					
					//  (if its parent row'Y(top) <= desiredY) all lines will be cut below existing text! It's not fine
					//    => we need to shift the row up upto the next text line is nicely underlined
					if (rowAlloc.getY() + rowAlloc.getHeight() > desiredY) {
						// The cut moves up to the row's top, never down: a crossing row or view may
						// already have moved it higher. This avoids cutting the row across 2 pages.
						if (rowAlloc.getY() < endY) {
							
							//  Ok, we will include all the rows from Y of the row at page start up to rowAlloc.y
							//   => will give up at this row at the next page :-) => shift page up just little bit!
							endY = (int) rowAlloc.getY();
							// The next page starts one pixel above the row top, so the whole row
							// begins there.
							nextStartY = endY - 1;
							printf("      new realY (shifted up): %d%n", endY);
						}
					}
				}
				else {
					if (alloc.getY() + alloc.getHeight() > desiredY) {
						// Math.min keeps the highest top among the crossing views.
						endY = Math.min(endY, (int) alloc.getY());  //  real shift up
						nextStartY = endY; 
						printf("      new realY: %d%n", endY);
					}
				}
			}
		}
		
		System.out.printf("      --> realY = %d%n", endY);
		
		//  Create PageInfo
		int pageContentHeight = (endY - startY) +1; 
		// Shape sits at the origin in inner-page coordinates; painting clips to it before
		// translating.
		Shape pageShape = getPageShape(0, 0, contentWidth, pageContentHeight);
		pages.add(new PagePanel(startY, endY, pageShape));
		
		if (debug) {
			System.out.printf("      PAGE at(%d, %d); shape (%s)%n", startY, endY, pageShape.getBounds());
		}
		return nextStartY;
	}

	/*
	 * Walks up the parents (up to the root view!) to get the closest one which corresponds to a tag TR. 
	 */
	private View getParentTableRowView(View v) {
		// Starts from the parent, so v itself is never returned. An element carrying
		// ElementNameAttribute yields a null name and is skipped.
		View parent = v;
		do {
			parent = parent.getParent();
			if (parent != null) {
				Element element = parent.getElement();
				AttributeSet attrs = element.getAttributes();
				Object elementName = attrs.getAttribute(AbstractDocument.ElementNameAttribute);
				Object nameValue = elementName != null? null:
					                attrs.getAttribute(StyleConstants.NameAttribute);
				
				if (nameValue instanceof HTML.Tag) {
			        HTML.Tag htmlTag = (HTML.Tag) nameValue;
			        if (htmlTag == HTML.Tag.TR) {
			        	return parent;
			        }
				}
				
			}
		} 
		while (parent != null);
		return null;
	}
	
	private String getViewContentString(View v, boolean detailed) {
    	AbstractDocument.AbstractElement el = (AbstractDocument.AbstractElement) v.getElement();
    	String ename = el.getName();
    	String type = el.getClass().getSimpleName();
    	if (detailed) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bout);
			el.dump(out, 0);
			String str = new String(bout.toByteArray());
			return type + "(" + ename + "): " +  str;
    	}
    	else {
	    	int start = el.getStartOffset();
	    	int end = el.getEndOffset();
	    	String content = "";
	    	try {
				content = el.getDocument().getText(el.getStartOffset(), el.getEndOffset() - el.getStartOffset());
				if (content.equals("\n"))
					content = "CR";
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			return String.format("%s<name:%s; position:[%d,%d]; value: [%s]>", type, ename, start, end, content);
    	}
	}
	
	private View getLeafViewAtPoint(Point p, View root, JEditorPane sourcePane) {
		// Descends by document offset with forward bias, starting from the pane's root view. The
		// root argument is used only to reject points outside its allocation.
		int pos = sourcePane.viewToModel(p);
		  //  now, scan for leaf-View at position = pos
		  View v = sourcePane.getUI().getRootView(sourcePane);
		  while (v.getViewCount() > 0) {
			  //  go down until the leaf-View which contains pos (position must be in-between its start|end positions) 
			  int vIdx = v.getViewIndex(pos, Position.Bias.Forward);	
			  v = v.getView(vIdx);
		  }
		  //  The leaf-View is returned only if the point lies inside the root view's allocation
		  Shape alloc = getAllocation(root, sourcePane);

		  if (alloc.contains(p)) {
			  return v;
		  }
		  return null;
	}
	
	private Shape getPageShape(int x, int y, int width, int height) {
		return new Area(new Rectangle(x, y, width, height));
	}
	
	/**
	 * Pane insets plus each ancestor's child-allocation offset give the view's position in pane
	 * coordinates, matching the points passed to viewToModel. The size comes from preferred spans,
	 * not from layout.
	 */
	private Shape getAllocation(View v, JEditorPane sourcePane) {
		Insets ins = sourcePane.getInsets();
		int x = ins.left;
		int y = ins.top;
		//  Add up the offsets of the child allocations containing the view at each ancestor level
		for (View vParent = v.getParent(); vParent != null; vParent = vParent.getParent()) {
			int vIdx = vParent.getViewIndex(v.getStartOffset(), Position.Bias.Forward);
			Shape alloc = vParent.getChildAllocation(vIdx, new Rectangle(0, 0, Short.MAX_VALUE, Short.MAX_VALUE));
			x += alloc.getBounds().x;
			y += alloc.getBounds().y;
		}
		return new Rectangle(x, y, (int) v.getPreferredSpan(View.X_AXIS), (int) v.getPreferredSpan(View.Y_AXIS));
	}
	
	public void printToFile(File outputFile) {
		showProgress("Đang in ra file: " + outputFile);
		
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPageable(this);
		// The Destination goes into a copy of the shared set, so it stays with this print.
		PrintRequestAttributeSet printAttribs = new HashPrintRequestAttributeSet(getPrintAttributeSet());
		Destination dest = new Destination(outputFile.toURI());
		printAttribs.add(dest);
		
		try {
			if (printAttribs != null) {
				pj.print(printAttribs);
			}
			else {
				pj.print();
			}
		} catch (PrinterException e1) {
			e1.printStackTrace();
		}
	}
	
	private void showProgress(String mesg) {
		System.out.printf("%n%s: %s%n", EditorPanePrintable.class.getSimpleName(), mesg);
	}
	

	public void print() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPageable(this);
		PrintRequestAttributeSet printAttribs = getPrintAttributeSet();
		try {
			if (printAttribs != null) {
				pj.print(printAttribs);
			}
			else {
				pj.print();
			}
		} catch (PrinterException e1) {
			e1.printStackTrace();
		}
	}
	
	public void printAsString() {
		showProgress("Đang in ra string...");
		
	    View v = sourcePane.getUI().getRootView(sourcePane);
	    
	    String dump = getViewContentString(v, true);
	    System.out.println(dump);
	}
	
	private void printf(String format, Object...args) {
		System.out.printf(format, args);
	}

	private void printView(View v, int level) {
		
		PrintStream out = System.out;
		
		if (level > 0) {
			for (int l=0; l<level; l++) {
				out.print("-");
			}
		}
		
    	out.printf("%s%n", getViewContentString(v, true));
		
		int numChildren = v.getViewCount();

		if (numChildren > 0) {
			
			for (int i=0; i< numChildren; i++) {
				View cv = v.getView(i);
				printView(cv, level + 1);
			}
		}
		
	}
	
	/**
	 * Created once for all instances, with A4 as the default media.
	 */
	private PrintRequestAttributeSet getPrintAttributeSet() { 
		if (printAttribs == null) {
			printAttribs = new HashPrintRequestAttributeSet();  
			MediaSizeName defaultPageSize = MediaSizeName.ISO_A4;
			printAttribs.add(defaultPageSize);
		}
		return printAttribs;
	}
	
	public void print(boolean withDialog) {
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setPageable(this);
		// A fresh set each call, independent of the shared one: A4, reverse landscape.
		PrintRequestAttributeSet printAttribs = new HashPrintRequestAttributeSet(); 
		OrientationRequested defaultPageOrientation = OrientationRequested.REVERSE_LANDSCAPE;
		MediaSizeName defaultPageSize = MediaSizeName.ISO_A4;
		printAttribs.add(defaultPageSize);
		printAttribs.add(defaultPageOrientation);
		
		// With the dialog, the pages are printed only when it is accepted, with what it returns.
		boolean accepted = true;
		if (withDialog) {
			if (printAttribs != null) {
				accepted = pj.printDialog(printAttribs);
			}
			else {
				accepted = pj.printDialog();
			}
		}
		if (accepted) {
			try {
				if (printAttribs != null) {
					pj.print(printAttribs);
				}
				else {
					pj.print();
				}
			} catch (PrinterException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		AffineTransform old = ((Graphics2D) g).getTransform();
		((Graphics2D) g).setTransform(old);
	}

	@Override
	public int getNumberOfPages() {
		return pages.size();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// One format for every page index.
		return pageFormat;
	}

	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		// A single Printable for all pages; print(Graphics, ...) selects the page by index.
		return this;
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (pageIndex < pages.size()) {
			pageFormat.getPaper().setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
			pages.get(pageIndex).isPrinting = true;
			pages.get(pageIndex).paint(g);
			pages.get(pageIndex).isPrinting = false;
			return Printable.PAGE_EXISTS;
		}
		// Returning NO_SUCH_PAGE past the last page ends the job.
		return Printable.NO_SUCH_PAGE;
	}
	
	//  One page of output: A Panel clip out of the original EditorPane, 
	//   then print out just on the page ...
	//  The inner page translates the EditorPane by (-pageStartY), then paints only the part 
	//  inside the page shape.
	private class PagePanel extends JPanel {

		private int pageStartY;
		private int pageEndY;
		private Shape pageShape;
		private boolean isPrinting = false;

		private JPanel innerPage = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);

				AffineTransform old = ((Graphics2D) g).getTransform();
				Shape oldClip = g.getClip();
				Area newClip = new Area(oldClip);

				// On screen the clip is intersected with the existing one so painting stays inside
				// the dirty region.
				if (isPrinting) {
					//  When printing, the clip is the page shape alone
					newClip = new Area(pageShape);
				}
				else {
					//  Not printing, paint out just the part inside the page-Shape (the page boundary)  
					newClip.intersect(new Area(pageShape));
				}
				
				g.setClip(newClip);

				//  Print out only the part below Y=pageStartY
				g.translate(0, - pageStartY);

				sourcePane.paint(g);

				// Every child of the source pane must be a Container with at least one child; only
				// that first child is painted, at the child's offset.
				for (Component c: sourcePane.getComponents()) {
					AffineTransform tmp = ((Graphics2D)g).getTransform();
					g.translate(c.getX(), c.getY());
					((Container)c).getComponent(0).paint(g);
					((Graphics2D)g).setTransform(tmp);
				}
				
				((Graphics2D) g).setTransform(old);
				// Transform and clip are restored so painting after this component is unaffected.
				g.setClip(oldClip);
			}
		};

		public PagePanel() {
			this(0, 0, null);
		}
		public PagePanel(int pageStartY, int pageEndY, Shape pageShape) {
			this.pageStartY = pageStartY;
			this.pageEndY = pageEndY;
			this.pageShape = pageShape;

			//  Obj size is of full page
			this.setSize(pageWidth, pageHeight);
			this.setBackground(Color.white);
			this.setLayout(null);
			
			this.add(innerPage);
			innerPage.setBounds(margins.left, margins.top, 
					pageWidth-margins.left-margins.right, pageHeight-margins.top-margins.bottom);
		}

		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.black);
			// The border is drawn 2 px inside the right and bottom edges.
			g.drawRect(0, 0, getWidth() - 2, getHeight() -2);
		}
	}
	
}
