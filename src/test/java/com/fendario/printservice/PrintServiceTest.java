package com.fendario.printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.fendario.print.connection.UsbConnectionTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import printer.NetworkPrinter;
import spooler.PrintSpooler;

/**
 * The service's jobs, driven as the print system drives them, through the spooler stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    private static final String WIFI = "1#Wifi#127.0.0.1#W#FENDARIO";
    private static final String BT = "2#Blue#00:11:22:33:44:55#B#FENDARIO";
    private static final String USB = "3#Usb#/dev/bus/usb/001/002#U#FENDARIO";
    private static final PrintAttributes.Resolution DPI = new PrintAttributes.Resolution("R1", "203x203", 203, 203);
    private static final MediaSize ROLL_3 = new MediaSize("3 Inch Roll Paper", "3", 3000, 4241);
    private static final MediaSize ROLL_4 = new MediaSize("4 Inch Roll Paper", "4", 4000, 5655);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, PrinterId> ids = new HashMap<>();
    private PrintSpooler spooler;
    private NetworkPrinter printer;
    private File received;

    @After
    public void closePrinter() throws IOException {
        if (printer != null) {
            printer.close();
        }
    }

    private void start(int mode, int simulation, String... entries) throws Exception {
        app.getSharedPreferences(Constant.PRINTERS, Context.MODE_PRIVATE).edit()
                .putStringSet(Constant.PRINTER_SET, new HashSet<>(Arrays.asList(entries))).commit();
        app.getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE).edit()
                .putInt(Constant.PRINT_MODE, mode).putString(Constant.PRINT_MODE_PARAMETER, "195")
                .putInt(Constant.SIMULATION_MODE, simulation).commit();
        spooler = new PrintSpooler(PrintService.class);
        for (PrinterInfo info : spooler.discover()) {
            ids.put(info.getName(), info.getId());
        }
    }

    private void startPrinter() throws IOException {
        received = new File(app.getCacheDir(), "printer.bin");
        printer = new NetworkPrinter(received);
    }

    private PrintJobId print(String name, MediaSize size, PrintAttributes.Resolution resolution, int copies) throws Exception {
        byte[] pdf = Files.readAllBytes(new File("src/test/resources/receipt.pdf").toPath());
        return spooler.queue(ids.get(name), size, resolution, copies, pdf, 2);
    }

    private int end(PrintJobId id) throws InterruptedException {
        return spooler.await(id, 120_000).getState();
    }

    private String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * What the printer kept, once it has stopped receiving.
     */
    private byte[] receivedBytes() throws Exception {
        byte[] data = new byte[0];
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            byte[] now = received.exists() ? Files.readAllBytes(received.toPath()) : new byte[0];
            if (now.length > 0 && now.length == data.length) {
                break;
            }
            data = now;
        }
        return data;
    }

    private void awaitReceived() throws Exception {
        for (int i = 0; i < 500 && received.length() == 0; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Raster images (GS v 0) in the ESC/POS data: each one's bytes per row, and whether any dot is
     * black.
     */
    private int[][] rasters(byte[] data) {
        String s = text(data);
        int[][] found = new int[0][];
        for (int i = s.indexOf("\u001dv0\u0000"); i >= 0; i = s.indexOf("\u001dv0\u0000", i + 1)) {
            int rowBytes = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
            int rows = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
            int black = 0;
            for (int k = i + 8; k < Math.min(data.length, i + 8 + rowBytes * rows); k++) {
                black |= data[k];
            }
            found = Arrays.copyOf(found, found.length + 1);
            found[found.length - 1] = new int[]{rowBytes, black};
            i += 8 + rowBytes * rows - 1;
        }
        return found;
    }

    private byte[] drain(InputStream in, Runnable whileDraining) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (out) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the sender closed or went away
            }
        });
        reader.setDaemon(true);
        reader.start();
        whileDraining.run();
        // what was sent last may still be on its way; a Bluetooth socket's stream never ends
        reader.join(3000);
        synchronized (out) {
            return out.toByteArray();
        }
    }

    @Test
    public void discoveryOffersTheStoredPrintersOnly() throws Exception {
        start(1, 0, WIFI, BT, USB, "4#Other#10.0.0.1#W#ELSEWHERE", "5#Short#W#FENDARIO", "junk");

        assertEquals(3, spooler.printers.size());
        assertEquals("127.0.0.1", spooler.printers.get(ids.get("Wifi")).getDescription());
        assertEquals("00:11:22:33:44:55", spooler.printers.get(ids.get("Blue")).getDescription());
        assertEquals(app.getString(R.string.print_service_description), spooler.printers.get(ids.get("Usb")).getDescription());
        assertEquals(WIFI, ids.get("Wifi").getLocalId());
    }

    @Test
    public void trackingGivesRollsAt203DpiMonochrome() throws Exception {
        start(1, 0, WIFI);

        PrinterCapabilitiesInfo caps = spooler.track(ids.get("Wifi")).getCapabilities();

        int[] widths = caps.getMediaSizes().stream().mapToInt(MediaSize::getWidthMils).toArray();
        assertArrayEquals(new int[]{3000, 4000, 5000, 8000}, widths);
        assertEquals(4000, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(203, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(1, caps.getResolutions().size());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
    }

    @Test
    public void escposThresholdPrintCompletesAndRemembersTheWidth() throws Exception {
        startPrinter();
        start(Constant.MODE_THRESHOLD, Constant.SIMULATION_ESCPOS, WIFI);

        PrintJobId id = print("Wifi", ROLL_3, DPI, 1);

        assertEquals(PrintJobInfo.STATE_COMPLETED, end(id));
        byte[] data = receivedBytes();
        assertEquals(0x1B, data[0]);
        assertEquals('@', data[1]);
        int[][] rasters = rasters(data);
        assertEquals(2, rasters.length);
        for (int[] raster : rasters) {
            // the A4 page scaled to the roll's 609 dots comes out 608 wide
            assertEquals(76, raster[0]);
            assertTrue(raster[1] != 0);
        }
        try (Stream<java.nio.file.Path> temps = Files.list(app.getExternalCacheDir().toPath())) {
            assertEquals(0, temps.filter(p -> p.toString().endsWith(".pdf")).count());
        }
        assertEquals(3000, spooler.track(ids.get("Wifi")).getCapabilities().getDefaults().getMediaSize().getWidthMils());
        File logs = new File(Environment.getExternalStorageDirectory(), "Download/DasLog");
        try (Stream<java.nio.file.Path> files = Files.walk(logs.toPath())) {
            assertTrue(files.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains("PrintTask: delete file:true");
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void zplDitherPrintsEveryCopyLandscape() throws Exception {
        startPrinter();
        start(Constant.MODE_ORDERED_DITHER, Constant.SIMULATION_ZPL, WIFI);

        PrintJobId id = print("Wifi", ROLL_4.asLandscape(), DPI, 2);

        assertEquals(PrintJobInfo.STATE_COMPLETED, end(id));
        String zpl = text(receivedBytes());
        // Turned a quarter, the A4 page's height runs along the roll's 812 dots, its width 574 rows
        String[] graphics = zpl.split("~DGR:");
        assertEquals(5, graphics.length);
        for (int i = 1; i < graphics.length; i++) {
            assertFalse(graphics[i].startsWith("BMPDATA"));
            assertTrue(graphics[i], graphics[i].substring(8).startsWith(".GRF," + 574 * 102 + ",102,"));
        }
        assertEquals(4, zpl.split("\\^XZ", -1).length - 1);
    }

    @Test
    public void bluetoothIsTurnedOnAndPrintedTo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // the printer's answer to the status query after the job
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0, 0, 0});
        start(Constant.MODE_THRESHOLD, Constant.SIMULATION_ESCPOS, BT);
        int[] state = new int[1];

        byte[] data = drain(shadowOf(socket).getOutputStreamSink(), () -> {
            try {
                state[0] = end(print("Blue", ROLL_4, DPI, 1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertEquals(PrintJobInfo.STATE_COMPLETED, state[0]);
        assertTrue(adapter.isEnabled());
        assertEquals(2, rasters(data).length);
        assertTrue(text(data).endsWith("\u0010\u0004\u0005"));
    }

    /**
     * Keeps the connection whose interface the service claims, so that the test can read what it
     * sends: the shadow makes its outgoing pipe only on the claim. The claim then waits for the
     * gate.
     */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        static volatile UsbDeviceConnection claimed;
        static volatile CountDownLatch gate;
        @RealObject
        private UsbDeviceConnection connection;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean result = super.claimInterface(usbInterface, force);
            claimed = connection;
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return result;
        }
    }

    /**
     * Prints a job on the USB printer, cancelled or not while the service connects, and drains
     * what it sends until the job ends in state[0].
     */
    private byte[] printOverUsb(boolean cancelWhileConnecting, int[] state) throws Exception {
        RecordingUsbDeviceConnection.claimed = null;
        RecordingUsbDeviceConnection.gate = new CountDownLatch(1);
        UsbConnectionTest.attachPrinter();
        start(Constant.MODE_THRESHOLD, Constant.SIMULATION_ESCPOS, USB);
        PrintJobId id = print("Usb", ROLL_4, DPI, 1);
        while (RecordingUsbDeviceConnection.claimed == null) {
            Thread.sleep(10);
        }
        if (cancelWhileConnecting) {
            spooler.requestCancel(id);
        }
        RecordingUsbDeviceConnection.gate.countDown();
        return drain(shadowOf(RecordingUsbDeviceConnection.claimed).getOutgoingDataStream(), () -> {
            try {
                state[0] = end(id);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    @Config(shadows = RecordingUsbDeviceConnection.class)
    public void usbPrinterIsPrintedTo() throws Exception {
        int[] state = new int[1];

        byte[] data = printOverUsb(false, state);

        assertEquals(PrintJobInfo.STATE_COMPLETED, state[0]);
        assertEquals(2, rasters(data).length);
    }

    @Test
    @Config(shadows = RecordingUsbDeviceConnection.class)
    public void cancellingWhileConnectingEndsTheJobCancelled() throws Exception {
        int[] state = new int[1];

        byte[] data = printOverUsb(true, state);

        assertEquals(PrintJobInfo.STATE_CANCELED, state[0]);
        assertEquals(0, rasters(data).length);
    }

    @Test
    public void failuresEndTheJobFailedWithTheirMessage() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(1, 0, WIFI, BT, "3#Usb#/dev/bus/usb/009/009#U#FENDARIO", "6#Odd#somewhere#X#FENDARIO");

        PrintJobId unreachable = print("Wifi", ROLL_4, DPI, 1);
        PrintJobId bluetoothOff = print("Blue", ROLL_4, DPI, 1);
        PrintJobId usbMissing = print("Usb", ROLL_4, DPI, 1);
        PrintJobId unknownTransport = print("Odd", ROLL_4, DPI, 1);
        PrintJobId noMediaSize = print("Wifi", null, DPI, 1);
        PrintJobId noResolution = print("Wifi", ROLL_4, null, 1);

        Object[][] expected = {
                {unreachable, R.string.connect_printer_failed},
                {bluetoothOff, R.string.not_turn_on_bluetooth},
                {usbMissing, R.string.failed_to_get_usb_device},
                {unknownTransport, R.string.error_unsupported_connection_type},
                {noMediaSize, R.string.error_mediaSize},
                {noResolution, R.string.error_resolution}};
        for (Object[] job : expected) {
            PrintJobId id = (PrintJobId) job[0];
            assertEquals(PrintJobInfo.STATE_FAILED, end(id));
            assertEquals(app.getString((Integer) job[1]), spooler.getMessage(id));
        }
    }

    @Test
    public void cancellingEndsQueuedAndPrintingJobsCancelled() throws Exception {
        startPrinter();
        start(1, 0, WIFI);
        PrintJobId printing = print("Wifi", ROLL_4, DPI, 30);
        awaitReceived();
        PrintJobId queued = print("Wifi", ROLL_4, DPI, 1);

        spooler.requestCancel(queued);
        assertEquals(PrintJobInfo.STATE_CANCELED, end(queued));
        spooler.requestCancel(printing);
        assertEquals(PrintJobInfo.STATE_CANCELED, end(printing));
    }

    @Test
    public void cancellingAJobWaitingForBluetoothReturnsAtOnce() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(1, 0, BT);
        PrintJobId id = print("Blue", ROLL_4, DPI, 1);

        long before = System.currentTimeMillis();
        spooler.requestCancel(id);

        // the printer waits up to 13 s for Bluetooth to come on
        assertTrue(System.currentTimeMillis() - before < 5000);
        assertEquals(PrintJobInfo.STATE_CANCELED, end(id));
    }

    @Test
    public void destroyingTheServiceClosesThePrinterConnection() throws Exception {
        startPrinter();
        start(1, 0, WIFI);
        PrintJobId id = print("Wifi", ROLL_4, DPI, 30);
        awaitReceived();

        spooler.destroy();

        // with its connection closed the job cannot send its remaining pages
        assertEquals(PrintJobInfo.STATE_FAILED, end(id));
        assertEquals(app.getString(R.string.pdf_print_err), spooler.getMessage(id));
    }
}
