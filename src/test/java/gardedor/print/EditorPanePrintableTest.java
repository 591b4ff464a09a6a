/*
 * Checks how EditorPanePrintable cuts an HTML pane into stacked page components: how many pages it
 * makes, how wide they are for several formats, and where each cut falls against the table rows.
 * Each page component keeps its end Y in a private field pageEndY, which cuts reads by reflection.
 * rows walks the pane's view tree for the allocation of every TR, and rowCutAt then tells whether
 * a cut runs through one of them. Views are built and read on the event thread through
 * Pages.onEdt.
 */
package gardedor.print;

import static gardedor.print.Pages.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

import org.junit.Test;

/** The paginator's jobs and rules, under a display (Xvfb). */
public class EditorPanePrintableTest {

    /** The Y in the pane where each page but the last ends. */
    static List<Integer> cuts(EditorPanePrintable pages) throws Exception {
        // Reads pageEndY from each page component in order and drops the last page's end, so a
        // single page gives an empty list; with no page components at all, subList(0, -1) throws.
        List<Integer> cuts = new ArrayList<>();
        for (Component page : pages.getComponents()) {
            Field endY = page.getClass().getDeclaredField("pageEndY");
            endY.setAccessible(true);
            cuts.add(endY.getInt(page));
        }
        return cuts.subList(0, cuts.size() - 1);
    }

    /** Where each table row of the pane lies, as laid out now. */
    static List<Rectangle> rows(JEditorPane pane) {
        List<Rectangle> rows = new ArrayList<>();
        Insets in = pane.getInsets();
        // Starts at the root view with the pane's bounds less its insets, so the rectangles come
        // out in the pane's own coordinates.
        addRows(pane.getUI().getRootView(pane), new Rectangle(in.left, in.top,
                pane.getWidth() - in.left - in.right, pane.getHeight() - in.top - in.bottom), rows);
        return rows;
    }

    private static void addRows(View view, Shape alloc, List<Rectangle> rows) {
        // A row is recorded and still descended into, so rows of a nested table are collected too,
        // each after the row that holds it.
        if (view.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.TR) {
            rows.add(alloc.getBounds());
        }
        for (int i = 0; i < view.getViewCount(); i++) {
            // getChildAllocation turns the parent's allocation into the child's, so the offsets of
            // every level add up on the way down.
            addRows(view.getView(i), view.getChildAllocation(i, alloc), rows);
        }
    }

    /** The row that the cut runs through, or null. */
    static Rectangle rowCutAt(List<Rectangle> rows, int cut) {
        for (Rectangle row : rows) {
            // Strict on both ends: for a row at y 100 with height 20, cuts at 100 or 120 lie on
            // its edges and give null, while a cut at 110 gives the row.
            if (row.y < cut && cut < row.y + row.height) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void longPageIsLaidOutAsStackedPages() throws Exception {
        EditorPanePrintable pages = Pages.paginate(onEdt(() -> new JEditorPane("text/html", Pages.table(120))),
                Pages.a4(PageFormat.PORTRAIT));
        // 120 wrapped rows must need more than one A4 page, with exactly one child component per
        // page.
        assertTrue(pages.getNumberOfPages() > 1);
        assertEquals(pages.getNumberOfPages(), pages.getComponentCount());
    }

    @Test
    public void noPageEndsInsideARowAndPagesTakeTheGivenWidth() throws Exception {
        JEditorPane pane = onEdt(() -> new JEditorPane("text/html", Pages.table(120)));
        EditorPanePrintable pages = Pages.paginate(pane, Pages.a4(PageFormat.PORTRAIT));
        List<Rectangle> rows = onEdt(() -> rows(pane));
        // Rows are read after pagination, so the cuts are checked against the layout the paginator
        // left in the pane.
        for (int cut : cuts(pages)) {
            assertNull("page cut at " + cut, rowCutAt(rows, cut));
        }

        PageFormat letterLandscape = HtmlTextPanePrintForm.getPageFormat(null, HtmlTextPanePrintForm.MEDIA_LETTER,
                PageFormat.LANDSCAPE);
        pages = Pages.paginate(pane, letterLandscape);
        // In landscape the page component is as wide as Letter's long side, 792 points, while the
        // pane is laid out 144 points narrower, at the width between the margins.
        assertEquals(792, pages.getComponent(0).getWidth());
        assertEquals(792 - 144, pane.getWidth());

        // Java's default format, turned: Letter with one-inch imageable margins.
        PageFormat given = new PageFormat();
        given.setOrientation(PageFormat.LANDSCAPE);
        // A format passed in as it is gives pages 648 wide: 792 less two margins of 72.
        assertEquals(648, Pages.paginate(pane, given).getComponent(0).getWidth());
    }

    /** Two lists side by side: no row that the scan finds below the page's end may move the cut down. */
    @Test
    public void noPageRunsPastItsContentHeight() throws Exception {
        // Two nested lists, the second padded so its rows are taller, put row edges at different
        // heights in the two columns, so a cut that misses one column's rows may still run through
        // the other's.
        String list = "<table border=1 cellpadding=0>", paddedList = "<table border=1 cellpadding=12>";
        for (int i = 0; i < 60; i++) {
            list += "<tr><td>" + i + "</td></tr>";
            paddedList += "<tr><td>" + i + "</td></tr>";
        }
        String html = "<html><body><table><tr><td>" + list + "</table></td><td>" + paddedList
                + "</table></td></tr></table></body></html>";
        EditorPanePrintable pages = Pages.paginate(onEdt(() -> new JEditorPane("text/html", html)),
                Pages.a4(PageFormat.PORTRAIT));
        int start = 0;
        for (int cut : cuts(pages)) {
            // 697 is the A4 portrait content height taken here: 841 points less 144, the same
            // margin total the width check takes off. Each span is measured from one point above
            // the previous cut.
            assertTrue("page from " + start + " to " + cut, cut - start <= 697);
            start = cut - 1;
        }
    }

    @Test(timeout = 60000)
    public void aRowTallerThanAPageIsCutAcrossPages() throws Exception {
        // 2000 words in one cell make a row taller than a page, so no cut can avoid it; the
        // timeout fails the test if pagination has not finished within a minute.
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            words.append("word").append(i % 10).append(' ');
        }
        JEditorPane pane = onEdt(() -> new JEditorPane("text/html", "<html><body><p>Before the table</p>"
                + "<table border=1><tr><td>" + words + "</td></tr><tr><td>last row</td></tr></table></body></html>"));
        EditorPanePrintable pages = Pages.paginate(pane, Pages.a4(PageFormat.PORTRAIT));
        List<Rectangle> rows = onEdt(() -> rows(pane));
        Rectangle tallRow = rows.get(0);
        assertTrue(tallRow.height > 697);
        for (int cut : cuts(pages)) {
            Rectangle row = rowCutAt(rows, cut);
            // Only the oversized row may be cut; every cut must miss the short last row.
            assertTrue("page cut at " + cut, row == null || row == tallRow);
        }
        // The first page's end must fall inside the tall row and not be moved above it.
        assertEquals(tallRow, rowCutAt(rows, cuts(pages).get(0)));
    }
}
