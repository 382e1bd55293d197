/*
 * The start: runs the real PrintService under Robolectric through the print spooler stand-in.
 * Not part of the normal test run; the README gives its command. Its settings are system
 * properties: printer (the entry), pdf, roll (3, 4, 5, 8), landscape, copies, mode,
 * parameter, simulation.
 */
package spooler;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.fendario.printservice.Constant;
import com.fendario.printservice.PrintService;

import org.apache.pdfbox.Loader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Stores one printer entry and the print settings taken from system properties, discovers printers
 * through PrintSpooler, tracks the first one found and prints its capabilities, then queues the
 * PDF on the roll whose width is roll times 1000 mils and reports how the job ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPrintService {

    @Test
    public void start() throws Exception {
        String entry = System.getProperty("printer", "1#Test#127.0.0.1#W#FENDARIO");
        File pdf = new File(System.getProperty("pdf"));
        int roll = Integer.getInteger("roll", 4);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE).edit()
                .putStringSet(Constant.PRINTER_SET, Collections.singleton(entry)).commit();
        context.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE).edit()
                .putInt(Constant.PRINT_MODE, Integer.getInteger("mode", Constant.MODE_THRESHOLD))
                .putString(Constant.PRINT_MODE_PARAMETER, System.getProperty("parameter", "195"))
                .putInt(Constant.SIMULATION_MODE, Integer.getInteger("simulation", Constant.SIMULATION_ESCPOS))
                .commit();

        PrintSpooler spooler = new PrintSpooler(PrintService.class);
        List<PrinterInfo> found = spooler.discover();
        System.out.println("printers found: " + found.size());
        for (PrinterInfo printer : found) {
            System.out.println("  " + printer.getId().getLocalId() + " " + printer.getName() + " (" + printer.getDescription() + ")");
        }
        if (found.isEmpty()) {
            return;
        }
        PrinterInfo printer = spooler.track(found.get(0).getId());
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        System.out.println("capabilities of " + printer.getName() + ":");
        PrintAttributes.MediaSize mediaSize = null;
        for (PrintAttributes.MediaSize size : capabilities.getMediaSizes()) {
            System.out.println("  media " + size.getLabel(context.getPackageManager()) + " " + size.getWidthMils() + "x" + size.getHeightMils() + " mils");
            if (size.getWidthMils() == roll * 1000) {
                mediaSize = size;
            }
        }
        PrintAttributes defaults = capabilities.getDefaults();
        System.out.println("  default media " + defaults.getMediaSize().getId());
        for (PrintAttributes.Resolution resolution : capabilities.getResolutions()) {
            System.out.println("  resolution " + resolution.getLabel());
        }
        System.out.println("  color modes " + capabilities.getColorModes() + " (1 monochrome)");
        if (mediaSize == null) {
            System.out.println("no " + roll + " inch roll");
            return;
        }
        if (Boolean.getBoolean("landscape")) {
            mediaSize = mediaSize.asLandscape();
        }

        int pages;
        try (org.apache.pdfbox.pdmodel.PDDocument document = Loader.loadPDF(pdf)) {
            pages = document.getNumberOfPages();
        }
        PrintJobId id = spooler.queue(printer.getId(), mediaSize, capabilities.getResolutions().get(0),
                Integer.getInteger("copies", 1), Files.readAllBytes(pdf.toPath()), pages);
        PrintJobInfo job = spooler.await(id, 300_000);
        // Indexed by the PrintJobInfo state constants, which run from 1 (created) to 7 (canceled);
        // index 0 is unused.
        String[] states = {"", "created", "queued", "started", "blocked", "completed", "failed", "cancelled"};
        System.out.println("job " + pdf.getName() + " (" + pages + " pages): " + states[job.getState()]
                + (spooler.getMessage(id) != null ? ", " + spooler.getMessage(id) : ""));
        spooler.destroy();
    }
}
