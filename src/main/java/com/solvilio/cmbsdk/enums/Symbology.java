/*
 * Lists the reader symbologies, each pairing a display name with its DMCC key. SymbologyCodes
 * gives numeric codes to most of them. UNKNOWN, EAN_UCC, PHARMACODE, FOUR_STATE_JAP,
 * FOUR_STATE_UPU, VERICODE, RPC and OCR fall to its default code 0.
 */
package com.solvilio.cmbsdk.enums;

/**
 * Lists the symbologies supported by block readers.
 * 
 */
public enum Symbology {

    UNKNOWN("Unknown", ""), // marker for unknown symbology
    DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"), 
    QR("QR", "SYMBOL.QR"), 
    C128("Code 128", "SYMBOL.C128"), 
    UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"), 
    C11("Code 11", "SYMBOL.C11"), 
    C39("Code 39", "SYMBOL.C39"), 
    C93("Code 93", "SYMBOL.C93"), 
    I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"), 
    CODABAR("Codabar", "SYMBOL.CODABAR"), 
    EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"), 
    PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
    MAXICODE("MaxiCode", "SYMBOL.MAXICODE"), 
    PDF417("PDF417", "SYMBOL.PDF417"), 
    MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"), 
    DATABAR("Databar", "SYMBOL.DATABAR"), 
    PLANET("PLANET", "SYMBOL.PLANET"), 
    POSTNET("POSTNET", "SYMBOL.POSTNET"), 
    FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"), 
    FOUR_STATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"), 
    FOUR_STATE_UPU("UPU", "SYMBOL.4STATE-UPU"),
    FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"), 
    VERICODE("VERICODE", "SYMBOL.VERICODE"),
    RPC("RPC", "SYMBOL.RPC"), 
    MSI("MSI", "SYMBOL.MSI"), 
    AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"), 
    DOTCODE("DotCode", "SYMBOL.DOTCODE"),
    C25("Code 25", "SYMBOL.C25"), 
    C39_CONVERT_TO_C32("C39 to C32", "SYMBOL.C39-CONVERT-TO-C32"), 
    OCR("OCR","SYMBOL.OCR"), 
    FOUR_STATE_RMC("RMC", "SYMBOL.4STATE-RMC"), 
    TELEPEN("Telepen", "SYMBOL.TELEPEN")
    ;
    /**
     * This field is separate from Enum.name(), which stays final and still returns the constant
     * identifier. For C39_CONVERT_TO_C32, name() gives "C39_CONVERT_TO_C32" while getName() gives
     * "C39 to C32".
     */
    private final String name;

    private final String dmcc;

    private Symbology(String name, String dmcc) {
        this.name = name;
        this.dmcc = dmcc;
    }

    /**
     * Returns the key string given to the constructor, such as "SYMBOL.UPC-EAN" for UPC_EAN.
     */
    public String getDMCC() {
        return dmcc;
    }

    public String getName() {
        return name;
    }
    
    /**
     * String concatenation and display lists show the readable name, such as "Code 128" rather
     * than "C128". Symbology.valueOf still needs the constant identifier, not this text.
     */
    @Override
    public String toString() {
        return name;
    }

}
