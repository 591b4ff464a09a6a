package gardedor.print;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import gardedor.ScaledHtmlTextPane;

/**
 * Print preview window for the page of a given editor pane. Page sizes and margins are in points
 * (72 per inch), and the preview always uses A4.
 */
public class HtmlTextPanePrintForm extends JFrame {

    /**
     * One shared window. getInstance builds it once and afterwards only loads the new page into
     * it.
     */
    private static HtmlTextPanePrintForm instance;

    private static Insets defaultMargins;

    private ScaledHtmlTextPane zoomableTextPane;

    private JScrollPane scrollable;

    private Dimension scrollableSize;

    private final JComboBox zoomCombo;

    private static final boolean debug = true;

    public enum PrintDestination {
        Printer,
        File,
        Console
    }
    public static final MediaSizeName MEDIA_A4 = MediaSizeName.ISO_A4;

    public static final MediaSizeName MEDIA_LETTER = MediaSizeName.NA_LETTER;

    private static final MediaSizeName previewMediaSize = MEDIA_A4;
    private final int pgPreviewWidth;
    private final int pgPreviewHeight;
    private final Insets defMargins;
    private int contentPreviewWidth;

    private PageFormat prefPageFormat;

    private EditorPanePrintable editorPanePrintable;
    private File testOutputFile;
    private boolean pageLoaded;


////////////// Instantiation //////////////////
    public static HtmlTextPanePrintForm getInstance(JEditorPane textPane)
    throws HeadlessException, IOException {
        System.out.printf("editor pane URL: %s%n", 
                          textPane.getPage());

        // Later calls keep the existing window and reset the zoom to 100% before loading the page.
        if (instance == null) {
            instance = new HtmlTextPanePrintForm(textPane);
        } else {
            instance.updateTextPane(textPane.getPage());
        }

        instance.setLocation(0, 0);

        instance.pack();

        return instance;
    }


/////////// Class instance creation ///////////////
    private HtmlTextPanePrintForm(JEditorPane sourceEditor) throws HeadlessException, IOException {
        super("Print preview");

        // page size in points (72 per inch)
        MediaSize defaultMedia = MediaSize.getMediaSizeForName(previewMediaSize);
        // For A4 (210 x 297 mm) this gives 595 x 841 points; the cast truncates the fraction.
        pgPreviewWidth = (int) (defaultMedia.getX(MediaSize.INCH) * 72.0f);
        pgPreviewHeight = (int) (defaultMedia.getY(MediaSize.INCH) * 72.0f);
        defMargins = getDefaultPageMargins();

        String contentType = sourceEditor.getContentType();
        zoomableTextPane = new ScaledHtmlTextPane(contentType);

        pageLoaded = false;
        // The listener is added before setPage so the "page" event is not missed. The flag it sets
        // is what PrinterRunnable polls before printing.
        zoomableTextPane.addPropertyChangeListener("page", 
          new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                pageLoaded = true;
                // Sizes the preview only once the pane can report its preferred orientation for
                // the loaded content.
                updateContentWidth();
                pack();
            }
        });

//////////////// Window layout ////////////////////
        zoomableTextPane.setPage(sourceEditor.getPage());

        scrollable = new JScrollPane(zoomableTextPane);

        zoomCombo = new JComboBox(new String[] { 
           "50%", "60%", "65%", "70%", "75%", "80%", "85%", 
           "90%", "95%", "100%", "120%", "150%", "200%" } );
        zoomCombo.setEditable(true);

        // The combo starts on "50%", so the forced 1.0 differs and sets both the combo and the
        // pane to 100%. This runs before the combo listener is added, so it does not also run the
        // listener.
        double initZoomFactor = 1.0d;
 
        zoom(initZoomFactor);

        zoomCombo.addActionListener(new ActionListener () {
            @Override public void actionPerformed(ActionEvent e) {
                zoom();
            }
        });

        JButton fitToPage = new JButton();
        fitToPage.setIcon(getImage("zoom2fit.gif"));
        fitToPage.setBackground(null);
        fitToPage.setToolTipText("Xem khớp trang");
        fitToPage.setBorderPainted(false);
        fitToPage.addActionListener(new ActionListener () {
            @Override public void actionPerformed(ActionEvent e) {
                fitToPage();
            }
        });

        JButton print = new JButton();
        print.setIcon(getImage("print.gif"));
        print.setToolTipText("In");
        print.setBorderPainted(false);
        print.addActionListener(new ActionListener () {
            @Override public void actionPerformed(ActionEvent e) {
                try {
                    print();
                } catch (PrinterException e1) {
                    e1.printStackTrace();
                }
            }
        });

        JPanel controlSubPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controlSubPanel.add(zoomCombo);
        controlSubPanel.add(fitToPage);
        controlSubPanel.add(print);

        add(controlSubPanel, BorderLayout.NORTH);
        add(scrollable);
    }

    /**
     * Returns null when the resource is absent; the button then shows no icon.
     */
    private ImageIcon getImage(String fileName) {
        String path = "resources/" + fileName;

        URL imageURL = HtmlTextPanePrintForm.class.getResource(path);

        if (imageURL != null) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Image img = 
               tk.getImage(imageURL);
            return new ImageIcon(img);
        } else {
            return null;
        }
    }

    /**
     * Clears the pane and the loaded flag before loading. A null page leaves the pane empty and
     * the flag false, so a later print waits out its limit and fails.
     */
    private void updateTextPane(URL newPage) throws IOException {
        zoomableTextPane.clear();
        pageLoaded = false;

        zoom(1.0d);
        if (newPage != null) {
            zoomableTextPane.updatePage(newPage);
        }
    }


    public boolean isContentLoaded() {
        return pageLoaded;
    }

    /**
       Updates content width to represent it as a preview, limited 
       by the current size of an underlying page.

       This size is the size of a page inner contents block,
       i.e. page width minus left and right margins 
       (from the latter and further on called "content")
    */
    private void updateContentWidth() {
        // pick page dimensions by the preferred orientation
        int prefPageOrientation =
          zoomableTextPane.getPreferredPageOrientation(pgPreviewWidth);
        // Landscape swaps the media sides, so width and height trade places.
        boolean isPortrait = prefPageOrientation == PageFormat.PORTRAIT;
        int pageWidth = isPortrait ? pgPreviewWidth : pgPreviewHeight;
        int pageHeight = isPortrait ? pgPreviewHeight : pgPreviewWidth;

        // Portrait A4 with 1 inch margins gives 595 - (72 + 72) = 451 points of content width.
        contentPreviewWidth = pageWidth - (defMargins.left + defMargins.right);

        System.out.printf("%s.Preview settings:%n  Page orientation: %s"+
          "%n  Page width: %d%n  Page height: %d%n  Left margin: %d"+
          "%n  Right margin: %d%n  Content width: %d%n",
          getClass().getSimpleName(),
          isPortrait ? "Portrait" : "Landscape",
          pageWidth, pageHeight,
          defMargins.left, defMargins.right, contentPreviewWidth);

        if (scrollableSize == null) {
            scrollableSize = new Dimension();
        }
        // The viewport is sized to the whole page, margins included.
        scrollableSize.setSize(pageWidth, pageHeight);
        scrollable.setPreferredSize(scrollableSize);
    }


///////// Operations with ScaledHtmlTextPane ////////////
    protected void zoom() {
        // no need to specify width here
        zoomableTextPane.getInitialContentViewSpanSize();
        zoom(null);
    }

    /**
     * The combo text is a percentage, with or without the trailing "%". For example, "75%" and "75"
     * give 0.75. Text that is no number counts as 0%, which leaves the zoom as it was.
     */
    protected void zoom(Double forcedZoomFactor) {
        String zoomText = ((String) zoomCombo.getSelectedItem()).trim();
        if (zoomText.endsWith("%")) {
            zoomText = zoomText.substring(0, zoomText.length() - 1);
        }
        double selectedZoom = 0;
        try {
            selectedZoom = new Double(zoomText) / 100.0;
        } catch (NumberFormatException e) {
            // selectedZoom stays 0
        }

        Double oldZoom = zoomableTextPane.getZoomFactor();
        double _zoom = 1.0d;
        boolean toZoom = false;
        // A forced factor is applied only when it differs from the combo's value, not from the
        // pane's current factor.
        if (forcedZoomFactor != null) {
            if (selectedZoom != forcedZoomFactor.doubleValue()) {
                toZoom = true;
                _zoom = forcedZoomFactor.doubleValue();
            }

        } else {
            // Without a forced factor, the combo's value is applied when the pane has no factor
            // yet or a different one.
            toZoom = oldZoom == null || oldZoom.doubleValue() != selectedZoom;
            if (toZoom) {
                _zoom = selectedZoom;
            }
        }

        if (toZoom) {
            // The combo shows the factor cut to whole percent, for example 0.637 as "63%"; the small
            // term keeps 0.57, stored as a little less, from showing as "56%".
            // Changing the selection also runs the combo's action listener.
            zoomCombo.setSelectedItem((int) (_zoom * 100 + 1e-9) + "%");
            zoomableTextPane.setZoomFactor(_zoom);
        }
    }

    /**
     * Only shrinks: content narrower than the content width is shown at 100%.
     */
    protected void fitToPage() {
        Dimension pz = zoomableTextPane.getInitialContentViewSpanSize();
        double spanX = pz.getWidth();

        if (spanX > contentPreviewWidth) {
            // Rounds down to whole percent so the fitted content never exceeds the width. For
            // example, a span of 600 into 451 gives (int) 75.17 = 75, so 0.75.
            double optimizedZoomFactor = (int) 
              (contentPreviewWidth * 100/spanX) /
            100.0;

            if (debug) {
                System.out.printf("%s.text pane: optimised zoom factor = %f%n",
                  HtmlTextPanePrintForm.class.getSimpleName(),
                  optimizedZoomFactor);
            }
            zoom(optimizedZoomFactor);
        } else {
            zoom(1.0d);
        }
    }


    public void print() throws PrinterException {
        printf(null, PrintDestination.Printer);
    }

    public void printf(PrintDestination printTo) throws PrinterException {
        printf(null, printTo);
    }

    /**
     * Printing is queued on the PrinterRunnable's thread, which hands it to the event thread once
     * the content has loaded, so this returns before output is produced.
     * Only a failure to hand the job to the thread becomes a PrinterException here; errors during
     * the print itself do not come back to this caller.
     */
    public void printf(PageFormat pageFormat, PrintDestination printTo) throws PrinterException {
        // Each request keeps its own page format and destination in its own runnable.
        PrinterRunnable printRun = new PrinterRunnable(this);

        printRun.setPageFormat(pageFormat);
        printRun.setPrintDestination(printTo);

        try {
            printRun.execute();
        } catch (Exception e) {
            throw new PrinterException(
              HtmlTextPanePrintForm.class.getSimpleName()
              + ".printf: failed to print: " + e.getMessage());
        }
    }

    /**
     * Anything other than PORTRAIT or LANDSCAPE maps to REVERSE_LANDSCAPE.
     */
    protected void printDefault() {
        PrintRequestAttributeSet printAttribs = new HashPrintRequestAttributeSet();
        printAttribs.add(previewMediaSize);

        int prefOrient = zoomableTextPane.getPreferredPageOrientation(pgPreviewWidth);
        OrientationRequested pageOrientOnPrint;
        if (prefOrient == PageFormat.PORTRAIT) {
            pageOrientOnPrint = OrientationRequested.PORTRAIT;
        } else if (prefOrient == PageFormat.LANDSCAPE) {
            pageOrientOnPrint = OrientationRequested.LANDSCAPE;
        } else {
             pageOrientOnPrint = OrientationRequested.REVERSE_LANDSCAPE;
        }
        printAttribs.add(pageOrientOnPrint);
        try {
            // The print dialog is shown, with no header or footer, and the print is interactive.
            zoomableTextPane.print(null, null, true, null, 
                                   printAttribs, true);
        } catch (PrinterException e1) {
            e1.printStackTrace();
        }
    }

    protected void printWithPagination(PageFormat pageFormat) {
        EditorPanePrintable pnl = getEditorPanePrintableInstance(pageFormat);
        pnl.print();
    }

    protected void printToFileWithPagination(PageFormat pageFormat) {
        EditorPanePrintable pnl = getEditorPanePrintableInstance(pageFormat);
        File file = getTestOutputFile();
        pnl.printToFile(file);
    }

    protected void printAsString(PageFormat pageFormat) {
        EditorPanePrintable pnl = getEditorPanePrintableInstance(pageFormat);
        pnl.printAsString();
    }

    private EditorPanePrintable getEditorPanePrintableInstance(PageFormat pageFormat) {
        // Without a given format, A4 in the pane's preferred orientation is used, stored in one
        // reused PageFormat.
        if (pageFormat == null) {
            int pageOrientation = 
               zoomableTextPane.getPreferredPageOrientation(pgPreviewWidth);

            if (prefPageFormat == null) {
                prefPageFormat = new PageFormat();
            }
            getPageFormat(prefPageFormat, previewMediaSize, pageOrientation);

            pageFormat = prefPageFormat;
        }
        if (editorPanePrintable == null) {
            editorPanePrintable = 
               new EditorPanePrintable(zoomableTextPane, pageFormat, defMargins);

            // Packing the frame lays out the printable so it has a size before doPagesLayout; the
            // frame stays hidden and is disposed, so it holds no native window.
            JFrame tmpWindow = new JFrame();
            tmpWindow.add(new JScrollPane(editorPanePrintable));
            tmpWindow.pack();
            tmpWindow.setVisible(false);
            tmpWindow.dispose();
        } else {
            editorPanePrintable.setPrintSettings(pageFormat, defMargins);
        }
        // Pages are laid out again on every call so changed settings take effect.
        editorPanePrintable.doPagesLayout();
        return editorPanePrintable;
    }


///////////////// Helper methods //////////////
    /**
     * Sets the given <code>PageFormat</code> object (a new one if
     * <code>null</code>) to the size of the media in the given orientation
     * 
     * @return the updated page format
     */
    public static PageFormat getPageFormat(PageFormat pageFormat, 
                                    MediaSizeName mediaSize, 
                                    int pageOrientation) {
        if (pageFormat == null) {
            pageFormat = new PageFormat();
        }

        MediaSize defaultMedia = MediaSize.getMediaSizeForName(mediaSize);
        int mediaWidth = (int) (defaultMedia.getX(MediaSize.INCH) * 72.0f);
        int mediaHeight = (int) (defaultMedia.getY(MediaSize.INCH) * 72.0f);

        // The paper is the media in portrait; the page format turns it for landscape.
        // The imageable area is the whole paper; margins are applied separately through the Insets
        // passed to EditorPanePrintable.
        Paper paper = new Paper();
        paper.setSize(mediaWidth, mediaHeight);
        paper.setImageableArea(0, 0, mediaWidth, mediaHeight);
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(pageOrientation);

        return pageFormat;
    }

    /**
     * One inch (72 points) on every side. The same Insets object is returned on every call, so
     * changing it changes every caller's margins.
     */
    public static Insets getDefaultPageMargins() {
        int pxPerIncTop = 72;
        int pxPerIncBot = 72;
        int pxPerIncLeft = 72;
        int pxPerIncRight = 72;

        if (defaultMargins == null) {
            int pageLeftMargin = 1 * pxPerIncLeft;
            int pageRightMargin = 1 * pxPerIncRight;
            int pageTopMargin = 1 * pxPerIncTop;
            int pageBotMargin = 1 * pxPerIncBot;

            defaultMargins = 
               new Insets(pageTopMargin, pageLeftMargin, 
                          pageBotMargin, pageRightMargin);
        }

        return defaultMargins ;
    }


////////// Service methods //////////////////
    private File getTestOutputFile() {
        // The path is built once: Desktop/editorPaneTest.pdf under the user's home directory.
        if (testOutputFile == null) {
            String fileSep = File.separator;
            String fileName = "editorPaneTest.pdf";
            String filePath = 
              System.getProperty("user.home") + fileSep + "Desktop" + fileSep + fileName;

            testOutputFile = new File(filePath);
        }
        return testOutputFile;
    }

}
