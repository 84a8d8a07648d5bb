/*
 * Turns the items of a reader's result source into ReadResults. parse picks a string decoder by
 * device class. When there is no read-XML item it wraps the first read-string item as a single
 * result; otherwise it walks the first read-XML document with a pull parser. parseResultXml
 * creates a ReadResult per result element, attaches image items matched by image_id, and at each
 * closing general element decodes the base64 full_string, sets symbology and the GS1 flag, and can
 * run the configured MWParser on an encrypted hex payload. The fields dataSource, results,
 * stringDecoder, resultParser and encoding are set by parse and read by every helper, so the
 * helpers only work inside a parse call.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.util.Base64;

import com.solvilio.cmbsdk.convert.SymbologyCodes;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.results.ResultSource;
import com.solvilio.cmbsdk.results.SimpleResult;
import com.manateeworks.MWParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each parse call replaces the shared fields below, so results from one call are never mixed with
 * another's.
 */
final class ReadResultsParser
{
    /**
     * AUTO makes the decoder use the encoding reported in the result XML, or a symbology-based
     * charset when none is reported.
     */
    public static final ReadStringEncoding DEFAULT_ENCODING = ReadStringEncoding.AUTO;
    /**
     * Recreated at the start of every parse, filled in document order by parseResultXml, then
     * handed to the ReadResults that parse returns.
     */
    private ArrayList<ReadResult> results;
    private ReadStringDecoder stringDecoder;
    private ResultSource dataSource;
    private ReaderDevice.ResultParser resultParser;
    /**
     * Unlike the other fields, this one survives between parse calls, because parse leaves it
     * unchanged when it is given a null encoding.
     */
    private ReadStringEncoding encoding = DEFAULT_ENCODING;

    ReadResultsParser() {}

    /**
     * Linear search of the data source that returns the first item whose key matches both type and
     * id, or null when none matches; used to pair a result's image_id with IMAGE and
     * IMAGE_GRAPHICS items.
     */
    private SimpleResult findItemByTypeAndId(ResultType type, int id)
    {
        for (SimpleResult item: dataSource.getItems())
        {
            if (item.getKey().getType().equals(type))
            {
                if (item.getKey().getId() == id)
                {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * The name match is exact and case-sensitive, and a null name matches no value, so a missing
     * symbology tag yields UNKNOWN.
     */
    private Symbology parseSymbology(final String symbologyName)
    {
        // support a "Direct Mark QR" special case equating to Symbology.QR.
        if ("Direct Mark QR".equals(symbologyName))
        {
            return Symbology.QR;
        }

        // return the appropriate symbol enum.
        Symbology[] values = Symbology.values();
        for (final Symbology value : values)
        {
            if (value.getName().equals(symbologyName))
            {
                return value;
            }
        }

        return Symbology.UNKNOWN;
    }

    /**
     * Looks in the first READ_STRING item, read as XML, for a result element whose direct id text
     * equals id, then returns the text of the id nested in that result's decode/symbol element.
     * For example, for id 3,
     * <result><id>3</id><decode><symbol><id>]d2</id></symbol></decode></result> gives "]d2".
     * Returns null when there is no read-string item, no match, or any parse error.
     */
    private String findReadStringById(int id)
    {
        String readString = null;
        List<SimpleResult> readStringItems = this.getItemsByType(ResultType.READ_STRING);

        // if there are multiple valid readstrings choose the first one in the list
        if (readStringItems.size() > 0)
        {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(new StringReader(readStringItems.get(0).getText()));

                int eventType = xmlPullParser.getEventType();

                // The two id flags keep result/id, which holds the number compared with id, apart
                // from result/decode/symbol/id, which holds the returned text.
                boolean inResultNode = false;
                boolean inIdNode = false;
                boolean inDecodeNode = false;
                boolean inSymbolNode = false;
                boolean inIdOfSymbolNode = false;
                boolean idMatched = false;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        final String tagName = xmlPullParser.getName();

                        if ("result".equals(tagName)) {
                            inResultNode = true;
                        } else if ("id".equals(tagName) && inResultNode) {
                            if (inDecodeNode && inSymbolNode) {
                                inIdOfSymbolNode = true;
                            } else {
                                inIdNode = true;
                            }
                        } else if ("decode".equals(tagName) && inResultNode) {
                            inDecodeNode = true;
                        } else if ("symbol".equals(tagName) && inResultNode && inDecodeNode) {
                            inSymbolNode = true;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        final String tagName = xmlPullParser.getName();
                        if ("result".equals(tagName)) {
                            inResultNode = false;
                        } else if ("id".equals(tagName) && inResultNode) {
                            if (inDecodeNode && inSymbolNode) {
                                inIdOfSymbolNode = false;
                            } else {
                                inIdNode = false;
                            }
                        } else if ("decode".equals(tagName) && inResultNode) {
                            inDecodeNode = false;
                        } else if ("symbol".equals(tagName) && inResultNode && inDecodeNode) {
                            inSymbolNode = false;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (inResultNode && inIdNode) {
                            try {
                                // Non-numeric id text throws NumberFormatException, which is
                                // ignored and leaves idMatched unchanged; the Integer is unboxed
                                // for the int comparison.
                                idMatched = id == Integer.valueOf(xmlPullParser.getText());
                            } catch (NumberFormatException ignored) {
                            }
                        }

                        // Stopping here makes the first matching symbol id win, and no later
                        // events are read.
                        if (inResultNode && inDecodeNode && inSymbolNode && inIdOfSymbolNode && idMatched) {
                            readString = xmlPullParser.getText();
                            break;
                        }
                    }

                    eventType = xmlPullParser.next();
                }
            } catch (Exception ignored)
            {
            }

        }

        return readString;
    }

    /**
     * Builds a record of a 4-byte little-endian length, a flag byte 0x08, an ASCII header and the
     * payload bytes, encrypts it with AES-CBC and PKCS7 padding, and returns the ciphertext as
     * uppercase hex. Returns "" on any failure, and applyParserToResult checks for that.
     */
    private String buildEncryptedPayload(
            byte[] payload,
            int payloadLength,
            int symbology,
            boolean isComposite,
            String parser,
            String parserVersion,
            String delimiter,
            byte[] key,
            byte[] iv)
    {

        String encryptedPayload = "";

        byte[] keystr = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // first key
        byte[] finalkey = new byte[(key.length+keystr.length)];
        System.arraycopy(key,0,finalkey,0,key.length);
        System.arraycopy(keystr,0,finalkey,key.length,keystr.length);

        byte[] ivstr = new byte[]{34, 63, -119, -120, 3, 51, -86, -69, -102, 65, 55, 82, 33, -35};
        // The same extension for the IV: 2 + 14 bytes gives the 16 bytes CBC requires.
        byte[] finalIv = new byte[(iv.length+ivstr.length)];
        System.arraycopy(iv,0,finalIv,0,iv.length);
        System.arraycopy(ivstr,0,finalIv,iv.length,ivstr.length);

        // little-endian length header
        int length = (payloadLength+12);
        int len1, len2, len3, len4;

        // Example: payloadLength 20 gives length 32, so the header bytes are 0x20, 0x00, 0x00,
        // 0x00.
        len1 = length & 0x000000FF;
        len2 = (length & 0x0000FF00) >> 8;
        len3 = (length & 0x00FF0000) >> 16;
        // Masking after the shift keeps only the top byte, discarding sign-extended bits.
        len4 = (length >> 24) & 0xFF;

        byte[] tmpl = new byte[1];

        // Only the low byte of the symbology code is kept.
        tmpl[0] = (byte)(symbology & 0xFF);

        String hex = "";

        // Renders the byte as two uppercase hex digits, e.g. code 5 becomes "05" and 26 becomes
        // "1A".
        for (int i=0; i<tmpl.length; i++) {

            String tmp = Integer.toHexString(tmpl[i] & 0xFF).toUpperCase();

            if (tmp.length()==1)
                tmp = "0"+tmp;

            hex += tmp;
        }


        try {
            byte[] t_flags = new byte[]{0x08};

            // Example with parser "P", version "V1", delimiter "|", hex "05" and a composite flag
            // gives "PV1|05|1|"; getBytes uses the platform default charset.
            String totalstr2 = parser + parserVersion + delimiter + hex + delimiter + (isComposite?1:0) + delimiter;
            byte[] flagBytes = totalstr2.getBytes();

            // Five extra bytes: four for the length and one for the flag.
            byte[] tlv = new byte[5+flagBytes.length+payloadLength];

            System.arraycopy(new byte[]{(byte) len1, (byte) len2, (byte) len3, (byte) len4}, 0, tlv, 0, 4);
            int curpos = 4;
            System.arraycopy(t_flags,0,tlv,curpos,t_flags.length);
            curpos += t_flags.length;
            System.arraycopy(flagBytes,0,tlv,curpos,flagBytes.length);
            curpos += flagBytes.length;
            // Copies exactly payloadLength bytes; a payloadLength larger than payload throws,
            // which the catch below turns into an empty result.
            System.arraycopy(payload,0,tlv,curpos,payloadLength);

            SecretKeySpec secretKey = new SecretKeySpec(finalkey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(finalIv));
            // PKCS7 pads to a multiple of 16 and hex doubles the size, e.g. a 40-byte record
            // becomes 48 bytes and 96 hex characters.
            byte[] cipherText = cipher.doFinal(tlv);
            int byteToInt;
            for (int i = 0; i < cipherText.length; i++)
            {
                byteToInt = (cipherText[i] & 0xFF);
                String curvalue = Integer.toHexString(byteToInt).toUpperCase();

                if (curvalue.length()==1)
                {
                    curvalue = "0"+curvalue;
                }
                encryptedPayload += curvalue;
            }
        }
        catch (Exception ignored){
        }
        return encryptedPayload;
    }

    /**
     * Returns matches in data-source order, or an empty list, never null, when none match.
     */
    private List<SimpleResult> getItemsByType(ResultType type)
    {
        List<SimpleResult> matchingItems = new ArrayList<>();

        for (SimpleResult item: dataSource.getItems())
        {
            if (item.getKey().getType().equals(type))
            {
                matchingItems.add(item);
            }
        }
        return matchingItems;
    }


    /**
     * Stores MWParser's JSON and formatted text for one decoded result. The symbology code is read
     * from the result, so setSymbology must already have run.
     */
    private void applyParserToResult(ReadResult result, byte[] key, byte[] iv, byte[] decodeData, boolean isGs1) {
        final String parser = "fh4Fd6AD";
        final String parserVersion = "MWP002";
        final int symbologyCode = SymbologyCodes.symbologyToCode(result.getSymbology());
        final String delimiter = "|";
        final String code = buildEncryptedPayload(decodeData,
                decodeData.length,
                symbologyCode,
                isGs1,
                parser,
                parserVersion,
                delimiter,
                key,
                iv);

        // An empty code means encryption failed, so MWParser is skipped and the failure JSON below
        // is stored.
        String parsedJson = code.equals("")
                ? ""
                : MWParser.MWPgetJSON(SymbologyCodes.parserToCode(resultParser), code.getBytes());

        if (!code.equals(""))
        {
            // Parsed text is only set when a payload exists; otherwise the result keeps whatever
            // parsed text it had.
            final String formattedText = MWParser.MWPgetFormattedText(
                    SymbologyCodes.parserToCode(resultParser),
                    code.getBytes());
            result.setParsedText(formattedText);
        }

        // A null or empty JSON reply is replaced by a fixed failure document with ErrorCode -1, so
        // a result that went through the parser always has parsed JSON.
        if ((parsedJson != null) && !"".equals(parsedJson))
        {
            result.setParsedJson(parsedJson);
        }
        else
        {
            result.setParsedJson("{\n" +
                    "    \"Parser\":    \"Unknown\",\n" +
                    "    \"Version\":   \"Unkown\",\n" +
                    "    \"Status\":    \"Failed\",\n" +
                    "    \"Error\":    {\n" +
                    "        \"ErrorMessage\":    \"Unsupported barcode parser.\",\n" +
                    "        \"ErrorCode\":    -1\n" +
                    "    }\n" +
                    "}");
        }
    }

    /**
     * Walks the result XML once. Text of status, readStringEncoding, full_string, symbology and
     * isGS1 inside general is collected into locals, and the closing general tag turns them into
     * fields of the current result. key and iv are only passed on to applyParserToResult.
     */
    private void parseResultXml(String     xml,
                                final byte[]    key,
                                final byte[]    iv)
            throws IOException, XmlPullParserException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(xml));

        int eventType = xmlPullParser.getEventType();
        // Rebuilds the markup of each nested result, whose text becomes that result's XML.
        StringBuilder result_xml = new StringBuilder();

        String symbology = null;
        String nodename = null;
        String att = null;
        boolean inGeneralNode = false;
        String readstringEncoding = null;
        byte[] readStringBytes = null;
        String isGS1 = null;
        boolean inSubResultNode = false;
        ReadResult curResult = null;
        // The first result element becomes the parent; a nested result becomes current until its
        // end tag, after which the parent is current again.
        ReadResult parentResult = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                nodename = xmlPullParser.getName();
                // Read on every start tag, so when full_string text arrives it still holds that
                // element's encoding attribute.
                att = xmlPullParser.getAttributeValue(null, "encoding");  // used for full string.

                if ("general".equals(nodename)) {
                    inGeneralNode = true;
                } else if ("validation".equals(nodename)){

                }
                else if ("result".equals(nodename)) {
                	curResult = new ReadResult();
                    // The first result is the parent and keeps the whole XML.
                    if (parentResult == null) {
                        curResult.setXml(xml);
                        parentResult = curResult;
                    }
                    // Every further result collects its own XML.
                    else {
                        result_xml.setLength(0);
                        inSubResultNode = true;
                    }
                    
                    try {
                        // A missing or non-numeric id attribute throws; the exception is ignored
                        // and the id is left as ReadResult sets it by default.
                        curResult.setId(Integer.valueOf(xmlPullParser.getAttributeValue(null, "id")));
                    }
                    catch (Exception ignored)
                    {
                    }

                    try {
                        // A missing image_id makes valueOf throw, so both image lookups are
                        // skipped.
                        final int id = Integer.valueOf(xmlPullParser.getAttributeValue(null, "image_id"));
                        SimpleResult imageResult = findItemByTypeAndId(ResultType.IMAGE, id);
                        if (imageResult != null)
                        {
                            try {
                                curResult.setImageData(imageResult.getBytes());
                            } catch (Throwable throwable) {
                            }
                        }
                        SimpleResult imageGraphicsResult = findItemByTypeAndId(ResultType.IMAGE_GRAPHICS, id);
                        if (imageGraphicsResult != null)
                        {
                            curResult.setImageGraphics(imageGraphicsResult.getText());
                        }
                    }
                    catch (Exception ignored)
                    {
                    }

                    // Every result element, the parent included, is added in document order.
                    results.add(curResult);
                }
                // inSubResultNode is set just above, so a nested result's own start tag is
                // recorded. Attributes are written as name="value" with a trailing space, e.g.
                // <result id="2" >.
                if (inSubResultNode) {
                    result_xml.append("<" + xmlPullParser.getName() + " ");

                    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        result_xml.append(xmlPullParser.getAttributeName(i) + "=\"" + xmlPullParser.getAttributeValue(i) + "\" ");
                    }

                    result_xml.append(">");
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                nodename = xmlPullParser.getName();
                if (inSubResultNode) {
                    // Appended before the result end tag is handled, so the nested result's
                    // closing tag is in the XML stored at setXml below.
                    result_xml.append("</" + xmlPullParser.getName() + ">");
                }
                if ("general".equals(nodename)) {
                	
                	// With no symbology text the name is null and the result gets UNKNOWN.
                	curResult.setSymbology(parseSymbology(symbology));
                	
                    // Decode the full string bytes into the read string.
                    String decodedFullStr = stringDecoder.decodeReadString(
                    		readStringBytes,
                            encoding,
                            readstringEncoding,
                            curResult.getSymbology());
                    
                    // Becomes "" when full_string was missing or not base64, because the decoder
                    // returns "" for null bytes.
                    curResult.setReadString(decodedFullStr);
                    
                    // Derive the GS1 flag from the symbology identifier if the isGS1 tag is not found
                    if (isGS1 == null && curResult.getSymbology() != null && curResult.getSymbology() != Symbology.UNKNOWN) {
                        // Only when the XML gave no isGS1 tag and the symbology is known: the read
                        // string with this result's id is compared with the symbology's GS1
                        // identifier.
                        String readStringText = findReadStringById(curResult.getID());
                        
                        if (readStringText != null) {
                            // Example: DATAMATRIX with "]d2" gives "1", and QR with "]Q1" gives
                            // "0"; a null read string leaves isGS1 null.
                            isGS1 = isGs1Identifier(curResult.getSymbology(), readStringText) ? "1" : "0";
                        }
                    }

                    // A still-null isGS1 sets the flag to false.
                    curResult.setIsGS1("1".equals(isGS1));
                    
                    if (readStringBytes != null)
                    {
                        if (resultParser != null && resultParser != ReaderDevice.ResultParser.NONE)
                        {
                            // When isGS1 is still null, the payload is marked GS1 even though the
                            // result's flag was set to false above.
                            boolean treatAsGs1 = isGS1 == null || curResult.getIsGS1();
                            applyParserToResult(curResult, key, iv, readStringBytes, treatAsGs1);
                        }
                    }

                    // Reset Variables
                    isGS1 = null;
                    // Clears the values collected for this general element so the next result does
                    // not inherit them.
                    readstringEncoding = null;
                    readStringBytes = null;
                    symbology = null;
                    nodename = null;
                    inGeneralNode = false;
                } else if ("validation".equals(nodename)) {
                    
                }
                else if ("result".equals(nodename)) {
                    if (inSubResultNode) {
                    	curResult.setXml(result_xml.toString()); 
                        inSubResultNode = false;
                    }
                    // For a nested result this returns to the parent; for the parent's own end tag
                    // curResult is already the parent.
                    curResult = parentResult;
                }
                nodename = null;

            } else if (eventType == XmlPullParser.TEXT) {
                if (inSubResultNode) {
                    result_xml.append(xmlPullParser.getText());
                }
                // Text outside general is skipped, but only after it was copied into the nested
                // result's XML above.
                if (!inGeneralNode) {
                    eventType = xmlPullParser.next();
                    continue;
                }

                try {

                    if ("status".equals(nodename)) {
                        // Only the exact text "GOOD READ" counts as a good read; any other status
                        // sets false.
                        if ("GOOD READ".equals(xmlPullParser.getText())) {
                            curResult.setGoodRead(true);
                        }
                        else
                        {
                            curResult.setGoodRead(false);
                        }
                    } else if ("readStringEncoding".equals(nodename)) {
                        readstringEncoding = xmlPullParser.getText();

                    } else if ("full_string".equals(nodename)) {
                        // convert the full_string to bytes if it is base64-encoded.
                        final String fullstr = xmlPullParser.getText();
                        // Only a full_string marked base64 is converted; any other encoding leaves
                        // readStringBytes null, so the read string is "" and no parser runs.
                        if ("base64".equals(att) && fullstr != null) {
                            try {
                                // Invalid base64 is ignored, which also leaves readStringBytes
                                // null.
                                readStringBytes = Base64.decode(fullstr.getBytes(), Base64.DEFAULT);
                            } catch (Exception ignored) {
                            }
                        }
                    } else if ("symbology".equals(nodename)) {
                        symbology = xmlPullParser.getText();
                    } else if ("isGS1".equals(nodename)) {
                        isGS1 = xmlPullParser.getText();
                    }

                } catch (Exception ignored) {
                }
            }

            eventType = xmlPullParser.next();
        }
    }

    /**
     * Checks equality with the GS1 identifier for the five listed
     * symbologies. All others are never GS1.
     */
    private boolean isGs1Identifier(Symbology symbology, String readString)
    {
        String gs1CheckString;
        if (symbology == Symbology.C128) gs1CheckString = "]C1";
        else if (symbology == Symbology.DATABAR) gs1CheckString = "]e0";
        else if (symbology == Symbology.DATAMATRIX) gs1CheckString = "]d2";
        else if (symbology == Symbology.QR) gs1CheckString = "]Q3";
        else if (symbology == Symbology.DOTCODE) gs1CheckString = "]J1";
        else return false;

        // The read string must be exactly the identifier: "]d2" matches DATAMATRIX, but "]d2"
        // followed by data does not.
        return gs1CheckString.equals(readString);
    }

    /**
     * Resets the per-call fields, then builds results from the first READ_XML item, or from the
     * first READ_STRING item when there is none.
     */
    ReadResults parse(ResultSource dataSourceIn, ReaderDevice.ResultParser               parserIn, ReadStringEncoding            encoding, DataManDeviceClass            deviceClass)
            throws IOException, XmlPullParserException
    {
        ReadResults readResults;
        
        if (deviceClass == DataManDeviceClass.MX || deviceClass == DataManDeviceClass.Bluetooth)
        {
            // MX and Bluetooth devices use CharsetHeaderDecoder; all other classes use the base
            // ReadStringDecoder.
            stringDecoder = new CharsetHeaderDecoder(); 
        }
        else
        {
            stringDecoder = new ReadStringDecoder();
        }

        // a null encoding keeps the current one
        if (encoding != null)
            this.encoding = encoding;

        this.dataSource = dataSourceIn;
        resultParser = parserIn;


        results = new ArrayList<ReadResult>();
        
        // Read XML has priority over plain read strings.
        List<SimpleResult> matchingItems = getItemsByType(ResultType.READ_XML);

        String xml;
        // check to see if NO readXML
        if (matchingItems.isEmpty())
        {
            // Fallback: a single result holding only the raw text of the first read string, with
            // no symbology, images or GS1 flag. Results stay empty when that item is missing too.
            matchingItems = getItemsByType(ResultType.READ_STRING);
            if (!matchingItems.isEmpty())
            {
                final ReadResult curResult = new ReadResult();
                curResult.setReadString(matchingItems.get(0).getText());
                
                results.add(curResult);
            }
            
            // No XML exists in this branch, so ReadResults gets null for it.
            readResults = new ReadResults(results, null);
        }
        else
        {
        	xml = matchingItems.get(0).getText();	// just use the first XML result
        	
            // Two bytes each; buildEncryptedPayload extends both to 16 bytes.
            final byte[] key = new byte[]{0x00,0x00};
            final byte[] iv = new byte[]{0x11,-0x60};

            // Malformed XML throws out of parse, and the results collected so far are dropped
            // because no ReadResults is built.
            parseResultXml(xml,key,iv);

            readResults = new ReadResults(results, xml);
        }
        
        return readResults;
    }
}
