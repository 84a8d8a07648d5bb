package com.solvilio.cmbsdk.readerdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.enums.Symbology;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * <p>
 * DataMan result object
 * </p>
 */
public class ReadResult implements Serializable {

    private int id;

    private Symbology symbology;

    private String readString;

    private boolean goodRead;

    private byte[] imageData;

    private String imageGraphics;

    private String xml;

    private String parsedText;

    private String parsedJson;

    boolean isGS1;

    ReadResult() {
    }

    void setId(int id) {
        this.id = id;
    }

    void setSymbology(Symbology symbology) {
        this.symbology = symbology;
    }

    void setReadString(String readString) {
        this.readString = readString;
    }

    void setGoodRead(boolean goodRead) {
        this.goodRead = goodRead;
    }

    void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    void setImageGraphics(String imageGraphics) {
        this.imageGraphics = imageGraphics;
    }

    /**
     * The parameter sets the GS1 flag.
     */
    void setIsGS1(boolean isGS1) {
        this.isGS1 = isGS1;
    }

    void setXml(String xml) {
        this.xml = xml;
    }

    void setParsedText(String parsedText) {
        this.parsedText = parsedText;
    }

    void setParsedJson(String parsedJson) {
        this.parsedJson = parsedJson;
    }

    /**
     * Result ID assigned by the reader
     *
     * @return Result ID
     */
    public int getID() {
        return id;
    }

    /**
     * Result symbology (code type)
     *
     * @return Symbology
     */
    public Symbology getSymbology() {
        return symbology;
    }

    /**
     * Result data as string
     *
     * @return Result data
     */
    public String getReadString() {
        return readString;
    }

    /**
     * Is result good read
     *
     * @return Good read signature
     */
    public boolean isGoodRead() {
        return goodRead;
    }

    /**
     * Image of the result
     *
     * @return Decoded image, or null if the image data cannot be decoded
     */
    public Bitmap getImage() {
        // Returns null when the data cannot be decoded. Null imageData throws inside the try and
        // also gives null.
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception ignored) {
        }
        return bmp;
    }

    /**
     * Image data of the result in raw format
     *
     * @return Raw image data
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Image graphics of the result
     *
     * @return Image graphics data
     */
    public String getImageGraphics() {
        return imageGraphics;
    }

    /**
     * Is result encoded with GS1 signature
     *
     * @return GS1 signature
     */
    public boolean getIsGS1() {
        return isGS1;
    }

    /**
     * Result data parsed in JSON format
     *
     * @return Parsed data in JSON format
     */
    public String getParsedJSON() {
        return parsedJson;
    }

    /**
     * Result data parsed in text format
     *
     * @return Parsed data in text format
     */
    public String getParsedText() {
        return parsedText;
    }

    /**
     * Result XML data
     *
     * @return Result XML data
     */
    public String getXml() {
        return xml;
    }

    /**
     * Compares the image bytes by content, so equal results need not share an array.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadResult that = (ReadResult) o;
        return id == that.id
                && goodRead == that.goodRead
                && isGS1 == that.isGS1
                && Objects.equals(readString, that.readString)
                && Arrays.equals(imageData, that.imageData)
                && Objects.equals(imageGraphics, that.imageGraphics)
                && Objects.equals(xml, that.xml)
                && symbology == that.symbology
                && Objects.equals(parsedText, that.parsedText)
                && Objects.equals(parsedJson, that.parsedJson);
    }

    @Override
    public int hashCode() {
        // The array is hashed separately because Objects.hash would use its identity hash and
        // break agreement with equals.
        int result = Objects.hash(id, goodRead, readString,
                imageGraphics, xml, symbology,
                parsedText, parsedJson, isGS1);
        result = 31 * result + Arrays.hashCode(imageData);
        return result;
    }
}
