package gardedor.print;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import gardedor.print.HtmlTextPanePrintForm.PrintDestination;

/**
 * Example host program: shows an HTML file in a JEditorPane, opens its print preview once the page
 * has loaded and, when a destination is given, prints the page there. The program ends when the
 * preview is closed.
 * <p>
 * Usage: PrintPreviewExample &lt;html-file&gt; [Printer|File|Console]
 */
public class PrintPreviewExample {

    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PrintPreviewExample <html-file> [Printer|File|Console]");
            System.exit(2);
        }
        final JEditorPane pane = new JEditorPane();
        pane.setContentType("text/html");
        pane.addPropertyChangeListener("page", new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                try {
                    HtmlTextPanePrintForm preview = HtmlTextPanePrintForm.getInstance(pane);
                    preview.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    preview.setVisible(true);
                    if (args.length > 1) {
                        preview.printf(PrintDestination.valueOf(args[1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override public void run() {
                try {
                    pane.setPage(new File(args[0]).toURI().toURL());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }
}
