package com.solvilio.cmbsdk;

/**
 * The camera reader's parameter table: every DMCC key that CameraConnector answers itself, with its
 * decoder code mask and subcode, flag or param id (masks), its default values, and how SET, save and
 * reset treat it. ParameterController picks a handler by the group an ordinal falls in, so each
 * ParamId group below must stay in one block; ordinalBounds holds the first ordinal of each group.
 */
class ParameterSet {
    /** DATA.RESULT-TYPE bit mask: the read string only. */
    static final int DEFAULT_FLAGS = 1;
    /**
     * Also the default of DECODER_MAX_THREADS and the start value of maxThreads.
     */
    static final int MAX_CONCURRENT_SCANS = 4;
    // SET allowed, kept by CONFIG.SAVE, reset by DEVICE.DEFAULT, reset by CONFIG.DEFAULT
    static final int W = 1, P = 2, E = 4, D = 8, CONFIG = W | P | E | D, DEVICE = W | P | E;

    /** Check character flags of Code 11 (one or two check digits). */
    static int[] charFlags = {1, 2};
    /** Check character flags of MSI (the six checksum schemes). */
    static int[] codeFlags = {1, 2, 4, 8, 16, 32};
    /** Decoder direction masks for DECODER.1D-SYMBOLORIENTATION 0..3. */
    static int[] symbolDirections = {3, 1, 2, 15};
    static String deviceName = "";
    /**
     * Read once, when the class loads.
     */
    static String firmwareVersion = DataManSystem.getVersion();
    static int maxThreads = MAX_CONCURRENT_SCANS;
    /**
     * Each bound is an ordinal that starts a group, in enum order. SYMBOL_MSI (ordinal 15) falls
     * in the first group, and SYMBOL_POSTNET (16) starts the second. Inserting or moving a
     * constant shifts the group that every later key falls in.
     */
    static int[] ordinalBounds = {ParamId.SYMBOL_POSTNET.ordinal(), ParamId.CHKCHAR_CHAR_FLAGS.ordinal(),
            ParamId.C39_CODESIZE.ordinal(), ParamId.DEVICE_FIRMWARE_VER.ordinal(), ParamId.TRIGGER_TYPE.ordinal(),
            ParamId.DECODER_DISPLAY_TARGET.ordinal(), ParamId.C25_QZ_SIZE.ordinal(), ParamId.C11_CODESIZE_RANGE.ordinal()};

    /** Per-symbology limits of MULTICODE.MAX-NUMBER-OF-CODES (types 1, 2, 3 and 5). */
    enum SymbologyType {
        DATA_MATRIX, QR_MAXI_AZTEC_CODE, ONED_STACKED_POSTAL, DOT_CODE
    }

    enum AccessMode {
        GET, SET, OTHER
    }

    enum ParamId {
        // symbology on/off by code mask (code 64 through its subcode)
        SYMBOL_QR("SYMBOL.QR", CONFIG, 1, 0, 1),
        SYMBOL_DATAMATRIX("SYMBOL.DATAMATRIX", CONFIG, 2, 0, 1),
        SYMBOL_DATABAR("SYMBOL.DATABAR", CONFIG, 4, 0, 0),
        SYMBOL_C39("SYMBOL.C39", CONFIG, 8, 0, 1),
        SYMBOL_UPC_EAN("SYMBOL.UPC-EAN", CONFIG, 16, 0, 1),
        SYMBOL_C128("SYMBOL.C128", CONFIG, 32, 0, 1),
        /**
         * PDF417 and SYMBOL_MICROPDF417 share code 64 and differ by subcode (1 and 2).
         */
        SYMBOL_PDF417("SYMBOL.PDF417", CONFIG, 64, 1, 0),
        SYMBOL_AZTECCODE("SYMBOL.AZTECCODE", CONFIG, 128, 0, 0),
        SYMBOL_I2O5("SYMBOL.I2O5", CONFIG, 256, 0, 0),
        SYMBOL_C93("SYMBOL.C93", CONFIG, 512, 0, 0),
        SYMBOL_CODABAR("SYMBOL.CODABAR", CONFIG, 1024, 0, 0),
        SYMBOL_C25("SYMBOL.C25", CONFIG, 2048, 0, 0),
        SYMBOL_DOTCODE("SYMBOL.DOTCODE", CONFIG, 4096, 0, 0),
        SYMBOL_C11("SYMBOL.C11", CONFIG, 8192, 0, 0),
        SYMBOL_MAXICODE("SYMBOL.MAXICODE", CONFIG, 16384, 0, 0),
        SYMBOL_MSI("SYMBOL.MSI", CONFIG, 65536, 0, 0),
        // postal symbologies on/off by subcode of code 32768
        SYMBOL_POSTNET("SYMBOL.POSTNET", CONFIG, 32768, 1, 0),
        SYMBOL_PLANET("SYMBOL.PLANET", CONFIG, 32768, 2, 0),
        SYMBOL_4STATE_IMB("SYMBOL.4STATE-IMB", CONFIG, 32768, 4, 0),
        SYMBOL_4STATE_RMC("SYMBOL.4STATE-RMC", CONFIG, 32768, 8, 0),
        SYMBOL_4STATE_JAP("SYMBOL.4STATE-JAP", CONFIG, 32768, 32, 0),
        SYMBOL_4STATE_UPU("SYMBOL.4STATE-UPU", CONFIG, 32768, 64, 0),
        // decoder flags; CHKCHAR_*_FLAGS take (index into charFlags / codeFlags, on)
        CHKCHAR_CHAR_FLAGS("C11.CHKCHAR-TYPE", CONFIG, 8192, 0, 0, 0),
        CHKCHAR_CODE_FLAGS("MSI.CHKCHAR-TYPE", CONFIG, 65536, 0, 0, 0),
        UPC_EAN_SUPPLEMENT("UPC-EAN.SUPPLEMENT", CONFIG, 16, 1, 0),
        I2O5_CHKCHAR("I2O5.CHKCHAR", CONFIG, 256, 1, 0),
        C39_CHKCHAR("C39.CHKCHAR", CONFIG, 8, 1, 0),
        C39_ASCII("C39.ASCII", CONFIG, 8, 2, 0),
        C93_ASCII("C93.ASCII", CONFIG, 512, 2, 0),
        // minimum length "ON|OFF min max"
        C39_CODESIZE("C39.CODESIZE", CONFIG, 8, 0, 1, 2, 50),
        I2O5_CODESIZE("I2O5.CODESIZE", CONFIG, 256, 0, 1, 2, 50),
        C93_CODESIZE("C93.CODESIZE", CONFIG, 512, 0, 1, 2, 50),
        C128_CODESIZE("C128.CODESIZE", CONFIG, 32, 0, 1, 2, 50),
        CODABAR_CODESIZE("CODABAR.CODESIZE", CONFIG, 1024, 0, 1, 2, 50),
        MSI_CODESIZE("MSI.CODESIZE", CONFIG, 65536, 0, 1, 2, 50),
        // firmware, decoder effort and direction
        DEVICE_FIRMWARE_VER("DEVICE.FIRMWARE-VER", 0, 0, 0),
        DECODER_EFFORT("DECODER.EFFORT", CONFIG, 0, 0, 2),
        DECODER_1D_SYMBOLORIENTATION("DECODER.1D-SYMBOLORIENTATION", CONFIG, 0, 0, 0),
        // trigger, lights, image, device, communication and multicode
        TRIGGER_TYPE("TRIGGER.TYPE", CONFIG, 0, 0, 2),
        LIGHT_AIMER("LIGHT.AIMER", CONFIG, 0, 0, 1),
        LIGHT_AIMER_TIMEOUT("LIGHT.AIMER-TIMEOUT", CONFIG, 0, 0, 0),
        IMAGE_FORMAT("IMAGE.FORMAT", CONFIG, 0, 0, 1),
        IMAGE_QUALITY("IMAGE.QUALITY", CONFIG, 0, 0, 50),
        IMAGE_SIZE("IMAGE.SIZE", CONFIG, 0, 0, 1),
        /**
         * SET is allowed, but the value is neither saved nor reset by either DEFAULT.
         */
        DATA_RESULT_TYPE("DATA.RESULT-TYPE", W, 0, 0, DEFAULT_FLAGS),
        DEVICE_ID("DEVICE.ID", DEVICE, 0, 0, 0),
        COM_DMCC_RESPONSE("COM.DMCC-RESPONSE", DEVICE, 0, 0, 1),
        COM_DMCC_HEADER("COM.DMCC-HEADER", DEVICE, 0, 0, 0),
        MULTICODE_ALLOW_REREAD("MULTICODE.ALLOW-REREAD", CONFIG, 0, 0, 0),
        FOCUS_FOCUSTIME("FOCUS.FOCUSTIME", CONFIG, 0, 0, 3),
        DECODER_MAX_SCAN_TIMEOUT("DECODER.MAX-SCAN-TIMEOUT", CONFIG, 0, 0, 60),
        BEEP_GOOD("BEEP.GOOD", CONFIG, 0, 0, 1, 1),
        /**
         * Reset by both DEFAULT commands, but not kept by CONFIG.SAVE.
         */
        LIGHT_INTERNAL_ENABLE("LIGHT.INTERNAL-ENABLE", W | E | D, 0, 0, 0),
        /**
         * Not writable by SET; only DEVICE.DEFAULT resets it.
         */
        DEVICE_NAME("DEVICE.NAME", E, 0, 0, 0),
        DEVICE_SERIAL_NUMBER("DEVICE.SERIAL-NUMBER", 0, 0, 0),
        DEVICE_TYPE("DEVICE.TYPE", 0, 0, 0),
        /**
         * Though a symbology key, it falls in this group by position, not in the SYMBOL block.
         */
        SYMBOL_MICROPDF417("SYMBOL.MICROPDF417", CONFIG, 64, 2, 0),
        MULTICODE_NUMBER_OF_CODES("MULTICODE.NUMBER-OF-CODES", CONFIG, 0, 0, 1),
        MULTICODE_ALLOW_PARTIAL("MULTICODE.ALLOW-PARTIAL", CONFIG, 0, 0, 0),
        MULTICODE_MAX_NUMBER_OF_CODES("MULTICODE.MAX-NUMBER-OF-CODES", CONFIG, 0, 0, 0, 1),
        SYMBOL_TELEPEN("SYMBOL.TELEPEN", CONFIG, 131072, 0, 0),
        TRIGGER("TRIGGER", 0, 0, 0),
        BEEP("BEEP", 0, 0, 0),
        // target, centering, threads, reread, zoom, region of interest and symbology options
        DECODER_DISPLAY_TARGET("DECODER.DISPLAY-TARGET", CONFIG, 0, 0, 0),
        DECODER_USE_CENTERING("DECODER.USE-CENTERING", CONFIG, 0, 0, 1),
        DECODER_TARGET_DECODING("DECODER.TARGET-DECODING", CONFIG, 0, 0, 0),
        DECODER_THREADS_USED("DECODER.THREADS-USED", CONFIG, 0, 0, 2),
        /**
         * Four defaults: 50, 50, 10, 10.
         */
        DECODER_CENTERING_WINDOW("DECODER.CENTERING-WINDOW", CONFIG, 0, 0, 50, 50, 10, 10),
        DECODER_REREAD_TIME("DECODER.REREAD-TIME", CONFIG, 0, 0, 1000),
        CAMERA_ZOOM("CAMERA.ZOOM", CONFIG, 0, 0, 0),
        CAMERA_ZOOM_PERCENT("CAMERA.ZOOM-PERCENT", CONFIG, 0, 0, 150, 300),
        DECODER_ROI_PERCENT("DECODER.ROI-PERCENT", CONFIG, 0, 0, 2, 96, 2, 96),
        DATABAR_GROUP("DATABAR.GROUP", CONFIG, 4, 2, 0),
        SYMBOL_C39_CONVERT_TO_C32("SYMBOL.C39-CONVERT-TO-C32", CONFIG, 8, 4, 0),
        SYMBOL_4STATE_AUS("SYMBOL.4STATE-AUS", CONFIG, 32768, 16, 0),
        // quiet zones (param 1), QR subcodes, verification (param 2) and flags
        C25_QZ_SIZE("C25.QZ-SIZE", CONFIG, 2048, 1, 0),
        CODABAR_QZ_SIZE("CODABAR.QZ-SIZE", CONFIG, 1024, 1, 0),
        I205_QZ_SIZE("I2O5.QZ-SIZE", CONFIG, 256, 1, 0),
        MSI_QZ_SIZE("MSI.QZ-SIZE", CONFIG, 65536, 1, 0),
        C11_QZ_SIZE("C11.QZ-SIZE", CONFIG, 8192, 1, 0),
        C39_QZ_SIZE("C39.QZ-SIZE", CONFIG, 8, 1, 0),
        C128_QZ_SIZE("C128.QZ-SIZE", CONFIG, 32, 1, 0),
        QR_MODEL2("QR.MODEL2", CONFIG, 1, 1, 1),
        QR_MICRO("QR.MICRO", CONFIG, 1, 2, 0),
        TELEPEN_VERIFICATION("TELEPEN.VERIFICATION", CONFIG, 131072, 2, 0),
        C11_VERIFICATION("C11.VERIFICATION", CONFIG, 8192, 2, 0),
        C128_VERIFICATION("C128.VERIFICATION", CONFIG, 32, 2, 0),
        C25_VERIFICATION("C25.VERIFICATION", CONFIG, 2048, 2, 0),
        C93_VERIFICATION("C93.VERIFICATION", CONFIG, 512, 2, 0),
        C39_VERIFICATION("C39.VERIFICATION", CONFIG, 8, 2, 0),
        CODABAR_VERIFICATION("CODABAR.VERIFICATION", CONFIG, 1024, 2, 0),
        I2O5_VERIFICATION("I2O5.VERIFICATION", CONFIG, 256, 2, 0),
        UPC_EAN_VERIFICATION("UPC-EAN.VERIFICATION", CONFIG, 16, 2, 0),
        MSI_VERIFICATION("MSI.VERIFICATION", CONFIG, 65536, 2, 0),
        DATABAR_VERIFICATION("DATABAR.VERIFICATION", CONFIG, 4, 2, 0),
        TELEPEN_FORCE_NUMERIC("TELEPEN.FORCE-NUMERIC", CONFIG, 131072, 1, 0),
        // stored ranges, vibration and check characters
        C11_CODESIZE_RANGE("C11.CODESIZE-RANGE", CONFIG, 0, 0, 4, 50),
        C25_CODESIZE_RANGE("C25.CODESIZE-RANGE", CONFIG, 0, 0, 4, 50),
        CODESIZE_RANGE_1("CODESIZE.RANGE-1", CONFIG, 0, 0, 4, 50),
        CODESIZE_RANGE_2("CODESIZE.RANGE-2", CONFIG, 0, 0, 4, 50),
        CODESIZE_RANGE_3("CODESIZE.RANGE-3", CONFIG, 0, 0, 4, 50),
        CODESIZE_RANGE_4("CODESIZE.RANGE-4", CONFIG, 0, 0, 4, 50),
        CODESIZE_RANGE_5("CODESIZE.RANGE-5", CONFIG, 0, 0, 4, 50),
        /**
         * Read-only, yet it carries a default of MAX_CONCURRENT_SCANS.
         */
        DECODER_MAX_THREADS("DECODER.MAX-THREADS", 0, 0, 0, MAX_CONCURRENT_SCANS),
        VIBRATION_GOOD("VIBRATION.GOOD", CONFIG, 0, 0, 1),
        C11_CHKCHAR("C11.CHKCHAR", CONFIG, 8192, 0, 0),
        MSI_CHKCHAR("MSI.CHKCHAR", CONFIG, 65536, 0, 0);

        private final String name;
        private final int attributes;
        private final int[] masks;
        private final int[] defaults;

        /**
         * Code and subcode become masks[0] and masks[1]. The varargs defaults may be empty.
         */
        ParamId(String name, int attributes, int code, int subcode, int... defaults) {
            this.name = name;
            this.attributes = attributes;
            this.masks = new int[] {code, subcode};
            this.defaults = defaults;
        }

        /** The DMCC key, and the key of its saved value. */
        String getName() {
            return name;
        }

        int[] getMasks() {
            return masks;
        }

        /** The values that CONFIG.DEFAULT / DEVICE.DEFAULT apply. */
        int[] getDefaultValues() {
            return defaults;
        }

        boolean isWritable() {
            return (attributes & W) != 0;
        }

        boolean isPersistent() {
            return (attributes & P) != 0;
        }

        boolean isActiveOnEnable() {
            return (attributes & E) != 0;
        }

        boolean isActiveOnDisable() {
            return (attributes & D) != 0;
        }
    }
}
