/*
 * Prints from the preview and from EditorPanePrintable directly, then counts the pages that come
 * out: PDFs from the default printer under $HOME/PDF, PostScript in a file on a temporary Desktop,
 * and the element tree on standard output. Each printer check first takes a snapshot of the output
 * folder and then waits for a file that is not in it, and compares that file's page count with
 * what the paginator makes of the same page. The tests that need a dialog start printing with
 * invokeLater and click Print from the test thread.
 */
package gardedor.print;

import static gardedor.print.Pages.find;
import static gardedor.print.Pages.onEdt;
import static gardedor.print.Pages.open;
import static gardedor.print.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import gardedor.ScaledHtmlTextPane;
import gardedor.print.HtmlTextPanePrintForm.PrintDestination;

/**
 * Printing from the open preview, under a display (Xvfb), with CUPS-PDF as the default printer: it
 * writes each job as a PDF under $HOME/PDF.
 */
public class PrintingTest {

    /**
     * Read from the HOME variable, so it still points at the printer's output folder after
     * user.home is moved below.
     */
    private static final File PRINTER_OUTPUT = new File(System.getenv("HOME"), "PDF");
    /**
     * Matches a page object but not the /Pages tree node, because the next character may not be s.
     */
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page[^s]");
    /**
     * An A4 MediaBox, 595 by 841 points.
     */
    private static final Pattern A4_PAGE = Pattern.compile("/MediaBox\\s*\\[0 0 595 841\\]");
    /**
     * A page comment at the start of a line marks each page of PostScript output.
     */
    private static final Pattern PS_PAGE = Pattern.compile("(?m)^%%Page:");
    private static File desktopFile;

    @BeforeClass
    public static void homeWithADesktop() throws Exception {
        // Points user.home at a new folder with a Desktop directory, where the File destination is
        // expected to write editorPaneTest.pdf.
        File home = Files.createTempDirectory("home").toFile();
        desktopFile = new File(new File(home, "Desktop"), "editorPaneTest.pdf");
        desktopFile.getParentFile().mkdir();
        System.setProperty("user.home", home.getPath());
    }

    /** The pages that the paginator cuts the preview's page into, on A4 as the form prints it. */
    static int paginated(HtmlTextPanePrintForm form) throws Exception {
        ScaledHtmlTextPane pane = find(form.getContentPane(), ScaledHtmlTextPane.class);
        // Takes the orientation the pane prefers for A4's 595-point width, so the count matches
        // the page as the form prints it.
        int orientation = onEdt(() -> pane.getPreferredPageOrientation(595));
        return Pages.paginate(pane, Pages.a4(orientation)).getNumberOfPages();
    }

    static Set<File> printerFiles() {
        File[] files = PRINTER_OUTPUT.listFiles();
        // A missing output folder counts as empty.
        return new HashSet<>(files == null ? Arrays.<File>asList() : Arrays.asList(files));
    }

    /** The first file of the printer's output that is not among the given ones. */
    static File printed(Set<File> before) throws Exception {
        File[] printed = new File[1];
        waitFor(() -> {
            Set<File> now = printerFiles();
            now.removeAll(before);
            // If several new files appear, which one is picked depends on HashSet order.
            printed[0] = now.isEmpty() ? null : now.iterator().next();
            return printed[0] != null;
        });
        return printed[0];
    }

    static int printedPages(Set<File> before) throws Exception {
        return pages(printed(before), PDF_PAGE);
    }

    /** Pages of a finished PDF or PostScript file. */
    static int pages(File file, Pattern page) throws Exception {
        String[] text = new String[1];
        waitFor(() -> {
            // ISO-8859-1 maps every byte to one character, so binary PDF streams read without
            // decoding errors; the wait ends only when the text ends in %%EOF, so a file still
            // being written is not counted.
            text[0] = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
            return text[0].trim().endsWith("%%EOF");
        });
        int count = 0;
        // Counts the matches of the page pattern, which do not overlap.
        for (Matcher m = page.matcher(text[0]); m.find(); count++) { }
        return count;
    }

    @Test
    public void printerGetsThePaginatedPages() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.table(120));
        Set<File> before = printerFiles();
        // The test clicks no dialog here, so print() must reach the printer on its own.
        form.print();
        File output = printed(before);
        int printed = pages(output, PDF_PAGE);
        assertTrue(printed > 1);
        // The printer gets exactly as many pages as the paginator cuts, and every one of them is
        // A4.
        assertEquals(paginated(form), printed);
        assertEquals("A4 pages", printed, pages(output, A4_PAGE));
    }

    @Test
    public void fileGetsThePaginatedPages() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.table(120));
        desktopFile.delete();
        form.printf(PrintDestination.File);
        // The file holds PostScript in spite of its .pdf name, so its pages are counted by their
        // %%Page comments.
        int printed = pages(desktopFile, PS_PAGE);
        assertTrue(printed > 1);
        assertEquals(paginated(form), printed);
    }

    @Test
    public void consoleGetsTheElementTree() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured with autoflush, and the finally block puts the real stream back even
        // if the wait times out.
        System.setOut(new PrintStream(out, true));
        try {
            form.printf(PrintDestination.Console);
            waitFor(() -> out.toString().contains("Short text."));
        } finally {
            System.setOut(stdout);
        }
        // The tree's markup includes the body element.
        assertTrue(out.toString().contains("<body"));
    }

    @Test
    public void aFinishedFilePrintLeavesTheNextPrintToThePrinter() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        desktopFile.delete();
        form.printf(PrintDestination.File);
        assertEquals(1, pages(desktopFile, PS_PAGE));
        desktopFile.delete();

        Set<File> before = printerFiles();
        // After a File print has finished, a Printer request must reach the printer and must not
        // write the Desktop file again.
        form.printf(PrintDestination.Printer);
        assertEquals(1, printedPages(before));
        assertFalse(desktopFile.exists());
    }

    @Test
    public void backToBackRequestsKeepTheirOwnDestinations() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.NARROW);
        desktopFile.delete();
        Set<File> before = printerFiles();
        // Two requests are made without waiting in between, and each must end at its own
        // destination with one page.
        form.printf(PrintDestination.File);
        form.printf(PrintDestination.Printer);
        assertEquals(1, pages(desktopFile, PS_PAGE));
        assertEquals(1, printedPages(before));
    }

    /** Clicks Print in the print dialog once it shows, as a person would. */
    static void acceptPrintDialog() throws Exception {
        JButton[] print = new JButton[1];
        waitFor(() -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing()) {
                    // Looks for a button labelled Print in each dialog that is showing.
                    print[0] = find(window, JButton.class, b -> "Print".equals(b.getText()));
                }
            }
            return print[0] != null;
        }));
        onEdt(() -> { print[0].doClick(); return null; });
    }

    @Test
    public void printablePrintsAtOnceOrWhenTheDialogIsAccepted() throws Exception {
        EditorPanePrintable pages = Pages.paginate(onEdt(() -> new JEditorPane("text/html", Pages.table(60))),
                Pages.a4(PageFormat.PORTRAIT));
        Set<File> before = printerFiles();
        // print(false) prints without a dialog, straight from the event thread.
        onEdt(() -> { pages.print(false); return null; });
        assertEquals(pages.getNumberOfPages(), printedPages(before));

        before = printerFiles();
        // print(true) shows a modal dialog that blocks its caller, so the call is queued with
        // invokeLater and the test thread clicks Print.
        SwingUtilities.invokeLater(() -> pages.print(true));
        acceptPrintDialog();
        assertEquals(pages.getNumberOfPages(), printedPages(before));
    }

    @Test
    public void printDefaultPrintsWhatItsDialogAccepts() throws Exception {
        HtmlTextPanePrintForm form = open(Pages.table(60));
        Set<File> before = printerFiles();
        // Queued for the same reason: its dialog blocks until it is accepted.
        SwingUtilities.invokeLater(form::printDefault);
        acceptPrintDialog();
        // Even 60 rows need more than one page.
        assertTrue(printedPages(before) > 1);
    }
}
