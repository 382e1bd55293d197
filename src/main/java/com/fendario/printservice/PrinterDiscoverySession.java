/*
 * Publishes this service's saved printers to the Android print framework and, when one is tracked,
 * publishes its capabilities. Discovery reads a saved set of '#'-separated entries from the
 * Constant.PRINTERS preferences, keeps the well-formed ones and adds them to the printers already
 * known to the session. State tracking rebuilds a known printer as idle. It offers four roll-paper
 * sizes, with the default taken from the width stored under the printer's local id, one 203 dpi
 * resolution and monochrome only.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.fendario.print.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PrinterDiscoverySession extends android.printservice.PrinterDiscoverySession {
    private android.printservice.PrintService printService;
    /**
     * Read by updatePrinter() for the stored paper width, keyed by a printer's local id.
     */
    SharedPreferences sp;
    private String TAG;

    PrinterDiscoverySession(android.printservice.PrintService printService,
                            SharedPreferences sp) {
        this.TAG = this.getClass().getSimpleName();
        this.printService = printService;
        this.sp = sp;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // Starts from the printers the session already knows, so re-adding them keeps them
        // alongside the saved entries.
        List<PrinterInfo> printers = getPrinters();

        // A local variable that hides the field. Discovery reads from the Constant.PRINTERS file,
        // not from the preferences passed to the constructor.
        SharedPreferences sp = printService.getApplicationContext().getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE);
        Set<String> printers_set = sp.getStringSet(Constant.PRINTER_SET, null);
        Logger.i(TAG, "PrinterId list:" + priorityList.size() + "<<<<<<<<");
        for (PrinterId printerId : priorityList) {
            Logger.i(TAG, printerId.getLocalId());
        }
        Logger.i(TAG, "PrinterId list:" + priorityList.size() + ">>>>>>>>");
        if (printers_set != null && printers_set.size() > 0) {
            Iterator<String> it = printers_set.iterator();
            Logger.i(TAG, "Add printerId:<<<<<<<<");
            while (it.hasNext()) {
                String idAndName = it.next();
                // An entry needs exactly five '#'-separated fields, with "FENDARIO" last. The whole
                // string is the local id, field 1 the name and field 3 the type. For types W and
                // B, field 2 is the description.
                if (idAndName.split(Constant.SPLIT).length == 5 && Constant.FENDARIO.equals(idAndName.split(Constant.SPLIT)[4])) {
                    PrinterId newPId = printService.generatePrinterId(idAndName);
                    Logger.i(TAG, newPId.getLocalId());
                    PrinterInfo.Builder builder = new PrinterInfo.Builder(newPId, idAndName.split(Constant.SPLIT)[1], PrinterInfo.STATUS_IDLE);
                    if (Constant.WIFI_TAG.equals(idAndName.split(Constant.SPLIT)[3])) {
                        builder.setDescription(idAndName.split(Constant.SPLIT)[2]);
                    } else if (Constant.BT_TAG.equals(idAndName.split(Constant.SPLIT)[3])) {
                        builder.setDescription(idAndName.split(Constant.SPLIT)[2]);
                    } else {
                        builder.setDescription(printService.getString(R.string.print_service_description));
                    }
                    printers.add(builder.build());
                }
            }
            Logger.i(TAG, "Add printerId:>>>>>>>>");
        }
        // The framework matches printers by id, so one added again replaces its earlier entry.
        addPrinters(printers);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        // Only printers already added to the session can be tracked. An unknown id is ignored.
        List<PrinterInfo> printers = getPrinters();
        PrinterInfo foundPrinter = null;
        for (PrinterInfo printer : printers) {
            if (printer.getId().equals(printerId)) {
                foundPrinter = printer;
                break;
            }
        }
        if (foundPrinter != null) {
            updatePrinter(foundPrinter, printerId, true);
        }
    }

    @Override
    public void onStopPrinterDiscovery() {

    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {

    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {

    }

    /**
     * The status argument picks idle or unavailable. The only call, from state tracking, passes
     * true.
     */
    private void updatePrinter(PrinterInfo printer, PrinterId printerId, boolean status) {
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printer);
        if (status) {
            builder.setStatus(PrinterInfo.STATUS_IDLE);
        } else {
            builder.setStatus(PrinterInfo.STATUS_UNAVAILABLE);
        }

        // A missing or negative stored value falls back to WIDTH_4000, making 4-inch paper the
        // default. A stored WIDTH_3000 makes 3-inch paper the default instead. A value matching
        // none of the four widths leaves no default media size.
        int width = sp.getInt(printerId.getLocalId(), -1);
        if (width < 0) {
            width = Constant.WIDTH_4000;
        }

        // Margins are zero, and the one 203x203 dpi resolution is the default. Monochrome is both
        // the only supported color mode and the default.
        PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId)
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .addMediaSize(new PrintAttributes.MediaSize("3 Inch Roll Paper", printService.getString(R.string.roll_paper_3), Constant.WIDTH_3000, 4241), width == Constant.WIDTH_3000)
                .addMediaSize(new PrintAttributes.MediaSize("4 Inch Roll Paper", printService.getString(R.string.roll_paper_4), Constant.WIDTH_4000, 5655), width == Constant.WIDTH_4000)
                .addMediaSize(new PrintAttributes.MediaSize("5 Inch Roll Paper", printService.getString(R.string.roll_paper_5), Constant.WIDTH_5000, 7068), width == Constant.WIDTH_5000)
                .addMediaSize(new PrintAttributes.MediaSize("8 Inch Roll Paper", printService.getString(R.string.roll_paper_8), Constant.WIDTH_8000, 12015), width == Constant.WIDTH_8000)
                .addResolution(new PrintAttributes.Resolution("R1", "203x203", 203, 203), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);

        PrinterCapabilitiesInfo capabilities = capBuilder.build();

        PrinterInfo newPrinter = builder.setCapabilities(capabilities).build();

        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(newPrinter);

        // Re-adding the one rebuilt printer replaces its entry, now carrying the capabilities.
        addPrinters(printers);
    }
}
