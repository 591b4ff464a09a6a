/*
 * Test helper shared by the print tests: sample HTML, A4 page formats, pagination of a pane,
 * loading a page from a temporary file into a host pane, and opening the preview for it. onEdt
 * runs work on the event thread and hands back its result or rethrows its exception, waitFor polls
 * a condition for up to 30 seconds, and find searches a component tree by type.
 */
package gardedor.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

/** Test helper: writes pages and opens them in the print preview as a host program does. */
class Pages {

    /**
     * Fits on an A4 portrait page.
     */
    static final String NARROW = "<html><body><h1>Title</h1><p>Short text.</p></body></html>";
    /**
     * The table's width of 1000 exceeds A4's portrait width of 595, so the preview turns this page
     * to landscape.
     */
    static final String WIDE = "<html><body><table width=1000 border=1><tr><td>one</td><td>two</td></tr>"
            + "</table></body></html>";

    /** A paragraph, then a two-column table whose second cells wrap at the portrait content width. */
    static String table(int rows) {
        // A width of 100% ties the table to the pane's width, so the second cells wrap and the
        // rows grow taller.
        StringBuilder html = new StringBuilder("<html><body><p>Rows</p><table width=100% border=1>");
        for (int i = 0; i < rows; i++) {
            html.append("<tr><td>").append(i).append("</td><td>Row ").append(i)
                .append(": a sentence long enough to wrap inside the second cell of the table.</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    static PageFormat a4(int orientation) {
        return HtmlTextPanePrintForm.getPageFormat(null, HtmlTextPanePrintForm.MEDIA_A4, orientation);
    }

    /** The pane cut into pages with the default margins, on the event thread. */
    static EditorPanePrintable paginate(JEditorPane pane, PageFormat pageFormat) throws Exception {
        return onEdt(() -> {
            // doPagesLayout creates the page components that the tests count and read.
            EditorPanePrintable pages = new EditorPanePrintable(pane, pageFormat,
                    HtmlTextPanePrintForm.getDefaultPageMargins());
            pages.doPagesLayout();
            return pages;
        });
    }

    /** A host pane showing the page, once it has loaded. */
    static JEditorPane hostPane(String html) throws Exception {
        // A temporary file, deleted when the JVM exits, gives the host pane a URL for setPage.
        File file = File.createTempFile("page", ".html");
        file.deleteOnExit();
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        JEditorPane pane = onEdt(() -> {
            JEditorPane host = new JEditorPane();
            host.setContentType("text/html");
            host.setPage(file.toURI().toURL());
            return host;
        });
        // setPage can load in the background, so this polls until the URL is set and the document
        // has text; the pane is read off the event thread here.
        waitFor(() -> pane.getPage() != null && pane.getDocument().getLength() > 0);
        return pane;
    }

    /** getInstance(pane) for the page, shown, once the preview has loaded it. */
    static HtmlTextPanePrintForm open(String html) throws Exception {
        JEditorPane pane = hostPane(html);
        HtmlTextPanePrintForm form = onEdt(() -> {
            HtmlTextPanePrintForm preview = HtmlTextPanePrintForm.getInstance(pane);
            preview.setVisible(true);
            return preview;
        });
        // Waits for the preview's own load, then runs an empty task on the event thread so that
        // every event queued before it has been handled.
        waitFor(form::isContentLoaded);
        onEdt(() -> null);
        return form;
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // Slot 0 holds the result and slot 1 any exception, checked or not, which is rethrown on
        // the calling thread; calling this from the event thread itself makes invokeAndWait throw.
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Checks every 50 ms; after 30 seconds it fails with an AssertionError instead of
        // returning.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static <T> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    static <T> T find(Container container, Class<T> type, Predicate<T> which) {
        // Searches depth-first in component order and takes a match before searching its children;
        // returns null when nothing matches.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, which) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
