package gardedor.print;

import static gardedor.print.Pages.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.print.PageFormat;

import javax.swing.JEditorPane;

import org.junit.Test;

/** The paginator's jobs and rules, under a display (Xvfb). */
public class EditorPanePrintableTest {

    @Test
    public void longPageIsLaidOutAsStackedPages() throws Exception {
        EditorPanePrintable printable = onEdt(() -> {
            JEditorPane pane = new JEditorPane("text/html", Pages.table(120));
            PageFormat a4 = HtmlTextPanePrintForm.getPageFormat(null, HtmlTextPanePrintForm.MEDIA_A4,
                    PageFormat.PORTRAIT);
            EditorPanePrintable pages = new EditorPanePrintable(pane, a4,
                    HtmlTextPanePrintForm.getDefaultPageMargins());
            pages.doPagesLayout();
            return pages;
        });
        assertTrue(printable.getNumberOfPages() > 1);
        assertEquals(printable.getNumberOfPages(), printable.getComponentCount());
    }
}
