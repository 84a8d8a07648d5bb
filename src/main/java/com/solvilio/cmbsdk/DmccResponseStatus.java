package com.solvilio.cmbsdk;

/**
 * Status code in the brackets of a DMCC reply header ("[0]", "[101]"...). Codes below 100 mark the
 * kind of an unsolicited result, codes from 100 up are device errors.
 */
public enum DmccResponseStatus {
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(3),
    IMAGE(4),
    IMAGE_GRAPHICS(5),
    CODE_QUALITY_DATA(6),
    STATUS_EVENT(7),
    TRAINIG_RESULT(8),
    /**
     * No code lies between 9 and 100; device errors start at 101.
     */
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    INCORRECT_CHECKSUM(103),
    PARAMETER_REJECTED(104),
    READER_OFFLINE(105),
    /**
     * Never sent by the reader. It marks responses built from an error.
     */
    INVALID_STATUS_CODE(-1);

    private final int value;

    DmccResponseStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
