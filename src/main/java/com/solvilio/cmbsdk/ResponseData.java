/*
 * Mutable holder for a response's byte payload, text and integer value, starting as null, an empty
 * string and 0; setValue returns the stored value.
 */
package com.solvilio.cmbsdk;

class ResponseData {

    private byte[] data = null;
    private String text = "";
    private int value = 0;

    public int getValue() {
        return value;
    }

    public int setValue(int value) {
        this.value = value;
        return this.value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setData(byte[] data) { this.data = data; }

    public byte[] getData() { return data; }

    public String getText() {
        return text;
    }
}
