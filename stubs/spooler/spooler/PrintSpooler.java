/*
 * Stand-in for Android's print spooler (the host of a print service), under Robolectric: it
 * creates the service, binds it through the binder that onBind returns and plays
 * IPrintServiceClient, as the print system does.
 */
package spooler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrintSpooler {

    private final ServiceController<? extends PrintService> controller;
    private final IPrintService service;
    /**
     * The printers that the service added, by id, the latest info of each.
     */
    public final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new ConcurrentHashMap<>();
    private final Map<PrintJobId, String> messages = new ConcurrentHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new ConcurrentHashMap<>();

    public PrintSpooler(Class<? extends PrintService> serviceClass) throws RemoteException {
        controller = Robolectric.buildService(serviceClass).create();
        service = IPrintService.Stub.asInterface(controller.get().onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(new Client());
        idle();
    }

    /**
     * Creates a discovery session and starts discovery; the printers found.
     */
    public List<PrinterInfo> discover() throws RemoteException {
        service.createPrinterDiscoverySession();
        // The list of printers to look at first is empty here; Android fills it with printers used
        // before.
        service.startPrinterDiscovery(new ArrayList<>());
        idle();
        return new ArrayList<>(printers.values());
    }

    /**
     * Starts tracking a printer; its info then.
     */
    public PrinterInfo track(PrinterId printerId) throws RemoteException {
        service.startPrinterStateTracking(printerId);
        idle();
        return printers.get(printerId);
    }

    /**
     * Queues a job of the PDF; a null media size or resolution is left out of its attributes.
     */
    public PrintJobId queue(PrinterId printerId, PrintAttributes.MediaSize mediaSize,
                            PrintAttributes.Resolution resolution, int copies, byte[] pdf, int pageCount)
            throws RemoteException {
        // Time passes between jobs as on a device, where the service tells jobs apart by the time
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        // All pages, no margins, monochrome and the name document.pdf are fixed here; on a device
        // they come from the app and the print dialog.
        info.setPages(new PageRange[]{PageRange.ALL_PAGES});
        PrintAttributes.Builder attributes = new PrintAttributes.Builder()
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        if (mediaSize != null) {
            attributes.setMediaSize(mediaSize);
        }
        if (resolution != null) {
            attributes.setResolution(resolution);
        }
        info.setAttributes(attributes.build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("document.pdf").setPageCount(pageCount).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        service.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return info.getId();
    }

    public void requestCancel(PrintJobId id) throws RemoteException {
        service.requestCancelPrintJob(new PrintJobInfo(jobs.get(id)));
        idle();
    }

    /**
     * The message that the job's last state came with.
     */
    public String getMessage(PrintJobId id) {
        return messages.get(id);
    }

    /**
     * Runs the main looper until the job is completed, failed or cancelled, or the time is up.
     */
    public PrintJobInfo await(PrintJobId id, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            int state = jobs.get(id).getState();
            if (state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                    || state == PrintJobInfo.STATE_CANCELED) {
                break;
            }
            Thread.sleep(20);
        }
        return jobs.get(id);
    }

    public void destroy() {
        controller.destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private class Client extends IPrintServiceClient.Stub {
        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            return new ArrayList<>(jobs.values());
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            PrintJobInfo info = jobs.get(id);
            return info == null ? null : new PrintJobInfo(info);
        }

        @Override
        public boolean setPrintJobState(PrintJobId id, int state, String error) {
            // Always returns true here, where Android's spooler returns false for a job it cannot
            // find.
            jobs.get(id).setState(state);
            if (error != null) {
                messages.put(id, error);
            }
            return true;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId id, String tag) {
            jobs.get(id).setTag(tag);
            return true;
        }

        /**
         * Under Robolectric the pipe is a file, so the document is written before the service
         * reads it; PrintDocument closes fd.
         */
        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(documents.get(id));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Progress, status and custom icons are dropped here; Android's spooler keeps them to show
         * the user.
         */
        @Override
        public void setProgress(PrintJobId id, float progress) {
        }

        @Override
        public void setStatus(PrintJobId id, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
        }

        @Override
        public void onPrintersAdded(ParceledListSlice list) {
            for (Object printer : list.getList()) {
                printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
            }
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice list) {
            for (Object printerId : list.getList()) {
                printers.remove((PrinterId) printerId);
            }
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }
}
