/*
 * Drives the preview window that HtmlTextPanePrintForm.getInstance opens for a host pane: its A4
 * viewport and orientation, the zoom combo box, the fit-to-page button, and switching to another
 * page, either on the same form or through ScaledHtmlTextPane.updatePage. Components are found by
 * type with Pages.find, and every read or change of Swing state goes through Pages.onEdt.
 */
package gardedor.print;

import static gardedor.print.Pages.find;
import static gardedor.print.Pages.onEdt;
import static gardedor.print.Pages.open;
import static gardedor.print.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import org.junit.Test;

import gardedor.ScaledHtmlTextPane;

/** The preview window's jobs, under a display (Xvfb). */
public class HtmlTextPanePrintFormTest {

    /**
     * The first JScrollPane in the content pane; its preferred size is the page in points, 595 by
     * 841 for A4 portrait.
     */
    private static Dimension viewport(HtmlTextPanePrintForm form) {
        return find(form.getContentPane(), JScrollPane.class).getPreferredSize();
    }

    private static double zoomFactor(HtmlTextPanePrintForm form) {
        // A null factor on the pane means no zoom and is read as 1.0, the same way the scaled root
        // view treats a missing property.
        Double zoom = find(form.getContentPane(), ScaledHtmlTextPane.class).getZoomFactor();
        return zoom == null ? 1.0 : zoom;
    }

    @Test
    public void opensThePageOnAnA4ViewportInItsOrientation() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        assertTrue(form.isContentLoaded());
        assertEquals(new Dimension(595, 841), viewport(form));

        // getInstance hands back the same form for a second host pane, and the wider page turns
        // the viewport to landscape.
        assertEquals(form, open(Pages.WIDE));
        assertEquals(new Dimension(841, 595), viewport(form));
    }

    @Test
    public void zoomPickedInTheComboScalesThePane() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        ScaledHtmlTextPane pane = find(form.getContentPane(), ScaledHtmlTextPane.class);
        JComboBox<?> combo = find(form.getContentPane(), JComboBox.class);
        int fullHeight = onEdt(() -> pane.getPreferredSize().height);

        onEdt(() -> { combo.setSelectedItem("75%"); return null; });
        assertEquals(0.75, zoomFactor(form), 0);
        // The preferred height follows the factor, within 3 pixels for rounding: a 1000-pixel page
        // comes out near 750.
        assertEquals(fullHeight * 0.75, onEdt(() -> pane.getPreferredSize().height), 3);

        // A choice of 0% is ignored, and the previous factor stays.
        onEdt(() -> { combo.setSelectedItem("0%"); return null; });
        assertEquals(0.75, zoomFactor(form), 0);

        // A number without a percent sign is still read as a percentage, so 120 gives 1.2; an
        // empty entry changes nothing.
        onEdt(() -> { combo.setSelectedItem("120"); return null; });
        assertEquals(1.2, zoomFactor(form), 0);
        onEdt(() -> { combo.setSelectedItem(""); return null; });
        assertEquals(1.2, zoomFactor(form), 0);
    }

    @Test
    public void fitToPageShrinksOnlyContentWiderThanThePage() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        // The fit-to-page button is the component right after the combo box in their shared
        // parent.
        JButton fitToPage = (JButton) find(form.getContentPane(), JComboBox.class).getParent().getComponent(1);
        onEdt(() -> { fitToPage.doClick(); return null; });
        // The narrow page already fits, so the factor stays at 1.0 and does not grow.
        assertEquals(1.0, zoomFactor(form), 0);

        open(Pages.WIDE);
        onEdt(() -> { fitToPage.doClick(); return null; });
        // 697 points of landscape content width over the table's 1009: 69%.
        assertEquals(0.69, zoomFactor(form), 0);
    }

    @Test
    public void reusedPreviewTakesTheNewPagesOrientationAfterAZoomChange() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        JComboBox<?> combo = find(form.getContentPane(), JComboBox.class);
        // A zoom change must not fix the orientation when the next page is opened in the same
        // form.
        onEdt(() -> { combo.setSelectedItem("75%"); return null; });

        open(Pages.WIDE);
        assertEquals(new Dimension(841, 595), viewport(form));
    }

    @Test
    public void updatePageTakesTheNewPagesOrientation() throws Exception {
        URL narrow = Pages.hostPane(Pages.NARROW).getPage(), wide = Pages.hostPane(Pages.WIDE).getPage();
        ScaledHtmlTextPane pane = onEdt(() -> new ScaledHtmlTextPane("text/html"));
        onEdt(() -> { pane.setPage(narrow); return null; });
        waitFor(() -> onEdt(() -> pane.getDocument().getLength() > 0));
        // For 595, A4's short side, the narrow page fits and prefers portrait.
        assertEquals(PageFormat.PORTRAIT, (int) onEdt(() -> pane.getPreferredPageOrientation(595)));

        onEdt(() -> { pane.updatePage(wide); return null; });
        // updatePage may return before the new document has loaded, so the test waits until the
        // wide page's cell text two appears.
        waitFor(() -> onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()).contains("two")));
        // The 1000-wide table does not fit in 595, so landscape is preferred.
        assertEquals(PageFormat.LANDSCAPE, (int) onEdt(() -> pane.getPreferredPageOrientation(595)));
    }
}
