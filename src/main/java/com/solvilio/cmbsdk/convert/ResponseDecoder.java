package com.solvilio.cmbsdk.convert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.DmccResponse;

import java.nio.charset.Charset;

/**
 * Converts binary response to different formats.
 * 
 */
public class ResponseDecoder {

    /**
     * Converts binary response to Android bitmap.
     * 
     * @param response
     *            the command result.
     * @return the converted image.
     */
    public static Bitmap decodeBitmap(DmccResponse response) {
        byte[] data = response.getBinaryData();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha channel, so any
        // transparency in the image is lost.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // Returns null instead of throwing when the bytes are not a format BitmapFactory can
        // decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    }

    /**
     * Converts binary response to String using the specified encoding.
     * 
     * @param response
     *            the command result.
     * @param textEncoding
     *            the encoding to be used use to decode the response.
     * @return the decoded String.
     */
    public static String decodeString(DmccResponse response, Charset textEncoding) {
        byte[] data = response.getBinaryData();
        // Bytes that are invalid in the charset become the replacement character; no exception is
        // thrown.
        return new String(data, textEncoding);
    }

}
