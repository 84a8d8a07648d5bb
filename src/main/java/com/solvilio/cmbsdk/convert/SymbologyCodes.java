package com.solvilio.cmbsdk.convert;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

/**
 * Converts symbology and result parser enum values to numeric codes.
 * 
 */
public class SymbologyCodes {

    /**
     * Converts symbology enum value to a numeric code.
     * 
     * @param symbology
     *            the symbology whose code to return.
     * @return the code of the specified symbology.
     */
    public static int symbologyToCode(Symbology symbology) {
        // The codes do not follow declaration order, and two symbologies share a code, so
        // reordering the enum cannot change them.
        switch (symbology) {
        case DATAMATRIX:
            return 1;
        // Both Code 39 variants report code 2, so the mapping cannot be inverted for them.
        case C39:
        case C39_CONVERT_TO_C32:
            return 2;
        case DATABAR:
            return 3;
        case C128:
            return 11;
        case UPC_EAN:
            return 10;
        case PDF417:
            return 12;
        case QR:
            return 13;
        case AZTECCODE:
            return 14;
        case I2O5:
            return 15;
        case C93:
            return 17;
        case MICROPDF417:
            return 34;
        case CODABAR:
            return 18;
        case DOTCODE:
            return 19;
        case C11:
            return 22;
        case MSI:
            return 23;
        case MAXICODE:
            return 29;
        case POSTNET:
            return 30;
        case PLANET:
            return 31;
        case C25:
            return 16;
        case FOUR_STATE_IMB:
            return 32;
        case FOUR_STATE_RMC:
            return 33;
        case FOUR_STATE_AUS:
            return 36;
        case TELEPEN:
            return 37;
        // Symbologies not listed here, such as UNKNOWN, OCR and PHARMACODE, all map to 0.
        default:
            return 0;
        }
    }

    /**
     * Converts result parser enum value to a numeric code.
     * 
     * @param parser
     *            the result parser whose code to return.
     * @return the code of the specified result parser.
     */
    public static int parserToCode(ReaderDevice.ResultParser parser) {
        // Each specific parser is a distinct power of two, and AUTO is 255, which has all eight
        // low bits set.
        switch (parser) {
        case GS1:
            return 1;
        case IUID:
            return 2;
        case ISBT128:
            return 4;
        case AAMVA:
            return 8;
        case HIBC:
            return 16;
        case SCM:
            return 32;
        case AUTO:
            return 255;
        default:
            return 0;
        }
    }

}
