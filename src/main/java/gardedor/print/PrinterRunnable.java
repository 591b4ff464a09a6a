package gardedor.print;

import java.awt.print.PageFormat;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.SwingUtilities;

import gardedor.print.HtmlTextPanePrintForm.PrintDestination;

/**
 * Waits on a background thread until the form's page content has loaded, then runs one print job
 * on the event thread.
 */
public class PrinterRunnable implements Runnable {

    private HtmlTextPanePrintForm printForm;
    private PageFormat pageFormat;
    private PrintDestination printTo;

    private static final int PoolSize = 1;

    // One pool for every request: with a single thread, jobs run one at a time in the order they
    // were submitted.
    private static final ExecutorService printThreadPool = Executors.newFixedThreadPool(PoolSize);

    private static final long MAX_CONTENT_LOAD_TIME = 30 * 1000l; // millisecs

    private static final long CONTENT_WAIT_CYCLE = 500l;

///////////// Object instantiation ////////////////
    public PrinterRunnable(HtmlTextPanePrintForm printForm) {
        this.printForm = printForm;
    }

    public void setPageFormat(PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    public void setPrintDestination(PrintDestination printTo) {
        this.printTo = printTo;
    }


//////////// Operations with PrinterRunnable ///////////////
    public void execute() throws RejectedExecutionException, 
                                            NullPointerException {
        printThreadPool.execute(this);
    }

    @Override
    public void run() throws IllegalStateException {
        // wait for the page content to be loaded, up to the time limit
        long waitTime = 0;
        // Polls every 500 ms for at most 30 s, which is 60 cycles. An interrupt is ignored but
        // still counts as a cycle.
        while (!printForm.isContentLoaded() &&
                waitTime < MAX_CONTENT_LOAD_TIME) {
            try {
                Thread.sleep(CONTENT_WAIT_CYCLE);
            } catch (InterruptedException e) {}

            waitTime += CONTENT_WAIT_CYCLE;
        }

        if (printForm.isContentLoaded()) {
            // The print lays out the pane that the preview shows, so it runs on the event thread
            // while this thread waits for it.
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override public void run() {
                        // A null destination throws here, on the event thread.
                        if (printTo.equals(PrintDestination.Printer)) {
                            printForm.printWithPagination(pageFormat);
                        } else if (printTo.equals(PrintDestination.File)) {
                            printForm.printToFileWithPagination(pageFormat);
                        } else {
                            printForm.printAsString(pageFormat);
                        }
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // This is thrown on the pool thread and goes to that thread's uncaught exception
            // handler, not to the caller of execute().
            throw new IllegalStateException(HtmlTextPanePrintForm.class.getSimpleName()
                    + ".print: Content has not been loaded");
        }
    }
}
