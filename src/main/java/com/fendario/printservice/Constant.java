/*
 * Holds shared preference file and key names, printer id parts, print and simulation mode codes,
 * and the paper widths in mils that the print service recognises.
 */
package com.fendario.printservice;

public class Constant {

    //printers shared preference (SharedPreferences)
    public final static String PRINTERS = "printers";

    /**
     * Separator inside printer local ids. PrintService accepts an id only if it splits into 5
     * fields with FENDARIO last.
     */
    public final static String SPLIT = "#";

    public final static String WIFI_TAG = "W";

    public final static String USB_TAG = "U";

    public final static String BT_TAG = "B";

    public final static String FENDARIO = "FENDARIO";

    /**
     * The array order matches SIMULATION_ESCPOS (0) and SIMULATION_ZPL (1), so either code can
     * index it.
     */
    public final static String[] SIMULATION_TYPE = new String[]{"ESCPOS", "ZPL"};

    public final static String PRINTER_ATTR = "printer_attr";

    public final static String PRINTER_SET = "printer_set";

    public final static String PRINT_SETTING = "print_setting";

    public final static String PRINT_MODE = "print_mode";

    public final static String PRINT_MODE_PARAMETER = "print_mode_parameter";

    public final static String SIMULATION_MODE = "simulation_mode";

    /**
     * Stored under PRINT_MODE; the print service falls back to threshold when nothing is saved.
     */
    public final static int MODE_ORDERED_DITHER = 0;
    public final static int MODE_THRESHOLD = 1;

    public final static int SIMULATION_ESCPOS = 0;
    public final static int SIMULATION_ZPL = 1;

    public final static String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";

    public final static String TAG_CUSTOM_PAPER_DLG = "tag_custom_paper_dlg";

    /**
     * Widths in thousandths of an inch, compared with a media size's width or height in mils: 3000
     * is 3 inches.
     */
    public final static int WIDTH_3000 = 3000;
    public final static int WIDTH_4000 = 4000;
    public final static int WIDTH_5000 = 5000;
    public final static int WIDTH_8000 = 8000;
}
