/*
 * Decodes the DMCC wire format byte by byte into a DmccMessage with a state machine. parseByte
 * walks the header (two bars, an optional checksum digit, optional command and response ids after
 * colons, an optional ';' flag, then '>' for a command or '[status]' for a response) and passes
 * payload bytes to processPayloadByte. That method unescapes them into a byte list until CR LF
 * turns it into the payload string. The caller may then call startBinary and feed raw bytes
 * through parseByte or writeBinary. Progress lives in the fields, and reset clears it; the next
 * byte after AT_MESSAGE_END or ERROR triggers reset.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class DmccParser {
    /**
     * token and buffer must exist before reset runs, because reset clears them rather than
     * creating them.
     */
    DmccParser(Logger logger) {
        currentMessage = new DmccMessage();
        charset = Charset.forName("US-ASCII");
        token = new StringBuilder();
        buffer = new ArrayList<>();

        reset();
        this.logger = logger;
    }

    /**
     * FOOTER_LF means the text part is complete; it ignores further bytes until the caller calls
     * startBinary or reset.
     */
    enum ParserState {
        EMPTY,
        ERROR,
        AT_HEADER_END,
        AT_MESSAGE_END,
        HEADER_BAR1,
        HEADER_BAR2,
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1,
        HEADER_COMMAND_ID,
        HEADER_SEMICOLON,
        HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        BINARY_DATA,
        HEADER_FIRST_NUM
    }

    /**
     * A new DmccMessage is created rather than the old one cleared, so a message already taken
     * from getMessage is left as it was.
     */
    void reset() {
        checksumType = ChecksumType.NoChecksum;
        currentMessage = new DmccMessage();
        setState(ParserState.EMPTY);
        token.setLength(0);
        escapePending = false;
        buffer.clear();
        checksumByte = 0;
        bytesRemaining = 0;
        declaredLength = 0;
    }

    DmccMessage getMessage() {
        return currentMessage;
    }

    /**
     * A positive length, e.g. 3, opens a stream sized for it and makes the next three bytes binary
     * data, after which the state becomes AT_MESSAGE_END; zero or a negative length ends the
     * message at once.
     */
    void startBinary(int length) {
        ParserState newState;

        if (length > 0) {
            bytesRemaining = length;
            currentMessage.setBinaryStream(new ByteArrayOutputStream(bytesRemaining));
            newState = ParserState.BINARY_DATA;
        } else {
            newState = ParserState.AT_MESSAGE_END;
        }
        setState(newState);
    }

    int getDeclaredLength() {
        return declaredLength;
    }

    /**
     * Held for the caller; reset sets it back to 0.
     */
    void setDeclaredLength(int length) {
        declaredLength = length;
    }

    ParserState getState() {
        return state;
    }

    void setState(ParserState state) {
        this.state = state;
    }

    /**
     * Bulk counterpart of writeBinaryByte: a chunk longer than the bytes still expected, e.g. 5
     * with 3 remaining, sets ERROR and writes nothing.
     */
    void writeBinary(byte[] data, int offset, int length) {
        if (bytesRemaining < length) {
            setState(ParserState.ERROR);
        } else {
            currentMessage.getBinaryStream().write(data, offset, length);
            bytesRemaining -= length;
            if (bytesRemaining == 0)
                setState(ParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Returns the state after this byte, so the caller can tell when FOOTER_LF, AT_MESSAGE_END or
     * ERROR is reached.
     */
    ParserState parseByte(byte b) {
        // Drops a finished or failed message first, so after an error the next byte starts a fresh
        // search for the opening bar.
        resetIfFinished();
        // US-ASCII decoding turns bytes above 0x7F into the replacement character, which matches
        // no digit or delimiter tested below.
        char c = new String(new byte[]{b}, charset).charAt(0);

        switch (state) {
            case EMPTY:
                // Any byte before the opening bar is an error; the following byte then restarts
                // the search.
                if (b == '|')
                    setState(ParserState.HEADER_BAR1);
                else {
                    reportUnexpectedByte(true, b);
                }
                break;

            case HEADER_BAR1:
                if (b == '|')
                    setState(ParserState.HEADER_BAR2);
                else {
                    reportUnexpectedByte(false, b);
                }
                break;

            case HEADER_BAR2:
                // Possible characters after the second |:
                // a digit (the checksum type, parsed in HEADER_FIRST_NUM), colon (command id follows),
                // semicolon (response mode flag follows), > (end of the command header) or
                // [ (status code follows).
                //
                // Parsing is split in 2 states (BAR2 and FIRST_NUM); BAR2 parses the current
                // character and, depending whether it is a number or something else, either sets
                // the new state or reports an unexpected byte. In case of a digit, FIRST_NUM is
                // entered to parse the number.
                if (Character.isDigit(c)) {
                    // token is empty here because reset cleared it; it gathers the checksum-type
                    // digits.
                    token.append(c);
                    setState(ParserState.HEADER_FIRST_NUM);
                } else if (c == ':')
                    setState(ParserState.HEADER_COLON1);
                else if (c == ';')
                    setState(ParserState.HEADER_SEMICOLON);
                else if (c == '>')
                    setState(ParserState.HEADER_COMMAND_END);
                else if (c == '[') {
                    // A '[' right after the bars means a response with no ids and no checksum
                    // digit.
                    currentMessage.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after second bar: 0x%02X", b));
                }
                break;

            // Digits keep accumulating until a delimiter, and only then is the number checked: it
            // must be exactly "0" or "1", so "01" or "2" fails. A failed check has already set
            // ERROR, so the delimiter tests are skipped.
            case HEADER_FIRST_NUM:
                if (Character.isDigit(c))
                    token.append(c);
                else if (parseChecksumType(token.toString())) {
                    if (c == ':')
                        setState(ParserState.HEADER_COLON1);
                    else if (c == ';')
                        setState(ParserState.HEADER_SEMICOLON);
                    else if (c == '>') {
                        currentMessage.setMessageType(MessageType.Command);
                        setState(ParserState.HEADER_COMMAND_END);
                    }
                    else if (c == '[') {
                        currentMessage.setMessageType(MessageType.Response);
                        setState(ParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        reportError(String.format("invalid character after header number: 0x%02X", b));
                }
                break;

            // A digit starts the command id; a colon straight away skips it, so "||::7[0]" carries
            // response id 7 and leaves the message id at -1.
            case HEADER_COLON1:
                if (Character.isDigit(c)) {
                    token.setLength(0);
                    token.append(c);
                    setState(ParserState.HEADER_COMMAND_ID);
                } else if (c == ':')
                    setState(ParserState.HEADER_COLON2);
                else if (c == ';')
                    setState(ParserState.HEADER_SEMICOLON);
                else if (c == '>') {
                    currentMessage.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (c == '[') {
                    currentMessage.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after header colon: 0x%02X", b));
                }
                break;

            // After two colons a digit starts the response id; '>' still marks a command, so a
            // response id alone does not make the message a response.
            case HEADER_COLON2:
                if (Character.isDigit(c)) {
                    token.setLength(0);
                    token.append(c);
                    setState(ParserState.HEADER_RESPONSE_ID);
                } else if (c == ';')
                    setState(ParserState.HEADER_SEMICOLON);
                else if (c == '>') {
                    currentMessage.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else if (c == '[') {
                    currentMessage.setMessageType(MessageType.Response);
                    setState(ParserState.STATUS_OPEN_BRACKET);
                } else {
                    reportError(String.format("invalid character after header colon: 0x%02X", b));
                }
                break;

            // Integer.parseInt rejects values beyond int range, e.g. eleven digits, which becomes
            // an invalid command id error. Only ';', '>' or '[' may follow the id.
            case HEADER_COMMAND_ID:
                if (Character.isDigit(c))
                    token.append(c);
                else if (parseCommandId(token.toString())) {
                    if (c == ';')
                        setState(ParserState.HEADER_SEMICOLON);
                    else if (c == '>') {
                        currentMessage.setMessageType(MessageType.Command);
                        setState(ParserState.HEADER_COMMAND_END);
                    }
                    else if (c == '[') {
                        currentMessage.setMessageType(MessageType.Response);
                        setState(ParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        reportError(String.format("invalid character after command id: 0x%02X", b));
                }
                break;

            case HEADER_RESPONSE_ID:
                if (Character.isDigit(c))
                    token.append(c);
                else if (parseResponseId(token.toString())) {
                    if (c == ';')
                        setState(ParserState.HEADER_SEMICOLON);
                    else if (c == '>') {
                        currentMessage.setMessageType(MessageType.Command);
                        setState(ParserState.HEADER_COMMAND_END);
                    }
                    else if (c == '[') {
                        currentMessage.setMessageType(MessageType.Response);
                        setState(ParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        reportError(String.format("invalid character after response id: 0x%02X", b));
                }
                break;

            // Exactly one flag digit follows the semicolon: '1' asks for a response, '0'
            // suppresses it, and only '>' may come next.
            case HEADER_SEMICOLON:
                if (c == '1')
                    currentMessage.setResponseMode(ResponseMode.Send);
                else if (c == '0')
                    currentMessage.setResponseMode((ResponseMode.DoNotSend));
                else {
                    reportError(String.format("invalid character after command id: 0x%02X", b));
                    // Keeps the ERROR state from reportError instead of advancing.
                    break;
                }
                setState(ParserState.HEADER_RESP_MODE_FLAG);
                break;

            case HEADER_RESP_MODE_FLAG:
                if (c == '>') {
                    currentMessage.setMessageType(MessageType.Command);
                    setState(ParserState.HEADER_COMMAND_END);
                } else
                    reportError(String.format("invalid character after response mode flag: 0x%02X", b));
                break;

            case HEADER_COMMAND_END:
                setState(ParserState.PAYLOAD);
                // We want to fall through here immediately in order to parse the byte in
                // a PAYLOAD state and process it accordingly. There may be special characters
                // in the 1st byte of the payload that require unescaping (for example, "\r")
                // or the footer's carriage return to be recognized
            case PAYLOAD:
            // FOOTER_CR shares this path so processPayloadByte can tell the closing LF from a
            // second CR.
            case FOOTER_CR:
                processPayloadByte(b);
                break;

            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(c)) {
                    token.setLength(0);
                    token.append(c);
                    setState(ParserState.STATUS_CODE);
                } else
                    reportError(String.format("invalid character after opening bracket: 0x%02X", b));
                break;

            // For "[12]" the digits give 12; a number with no matching status constant still
            // parses, as INVALID_STATUS_CODE, without an error.
            case STATUS_CODE:
                if (Character.isDigit(c))
                    token.append(c);
                else if (parseStatusCode(token.toString())) {
                    if (c == ']')
                        setState(ParserState.STATUS_CLOSE_BRACKET);
                    else
                        reportError(String.format("invalid character in status code: 0x%02X", b));
                }
                break;

            case STATUS_CLOSE_BRACKET:
                // The byte after ']' already belongs to the payload, so it is processed here
                // instead of being dropped.
                setState(ParserState.PAYLOAD);
                processPayloadByte(b);
                break;

            case BINARY_DATA:
                writeBinaryByte(b);
                break;

            case FOOTER_LF:
            // Bytes after the footer are ignored; FOOTER_LF is left only through startBinary or
            // reset.
            case AT_MESSAGE_END:
                break;

            default:
                reportError(String.format("invalid parser state: %s", state.toString()));
        }

        return state;
    }

    private void log(String module, String text) {
        // The logger may be null; a null or disabled logger drops the text.
        if (logger == null || !logger.isEnabled())
            return;
        logger.log(module, text);
    }

    private void resetIfFinished() {
        // EMPTY resets too, which changes nothing for a parser that is already empty.
        if (state == ParserState.EMPTY || state == ParserState.AT_MESSAGE_END)
            reset();

        if (state == ParserState.ERROR)
            reset();
    }

    private void reportError(String text) {
        log("DMCC parser", String.format("parse error: %s", text));
        setState(ParserState.ERROR);
    }

    private void reportUnexpectedByte(Boolean expectFirst, byte b) {
        String display;
        // Signed comparison: control bytes and bytes above 0x7F, which are negative, are shown in
        // hex, e.g. 0xFF as <0xFF>.
        if (b < 32)
            display = String.format("<0x%02X>", b);
        else
            display = new String(new byte[]{b}, charset);

        reportError(String.format("unexpected byte: %s (%s | is expected)", display, expectFirst ? "first" : "second"));
    }

    private Boolean parseChecksumType(String checksumTypeStr) {
        ChecksumType newChecksumType;

        if (checksumTypeStr.equals("0")) {
            newChecksumType = ChecksumType.NoChecksum;
        } else if (checksumTypeStr.equals("1")) {
            newChecksumType = ChecksumType.XorAtFooter;
        } else {
            reportError(String.format("invalid checksum type: %s", checksumTypeStr));
            return false;
        }

        checksumType = newChecksumType;
        return true;
    }

    /**
     * Called with the collected digits when a delimiter ends the id; a failure sets ERROR and
     * returns false so parseByte skips its delimiter checks.
     */
    private Boolean parseCommandId(String commandIdStr) {
        try {
            currentMessage.setMessageId(Integer.parseInt(commandIdStr));
        } catch (NumberFormatException e) {
            reportError(String.format("invalid command id: %s", commandIdStr));
            return false;
        }

        return true;
    }

    private Boolean parseResponseId(String responseIdStr) {
        try {
            currentMessage.setResponseId(Integer.parseInt(responseIdStr));
        } catch (NumberFormatException e) {
            reportError(String.format("invalid response id: %s", responseIdStr));
            return false;
        }

        return true;
    }

    private Boolean parseStatusCode(String statusCodeStr) {
        try {
            currentMessage.setStatusFromCode(Integer.parseInt(statusCodeStr));
        } catch (NumberFormatException e) {
            reportError(String.format("invalid status code: %s", statusCodeStr));
            return false;
        }

        return true;
    }

    /**
     * Bytes collect in buffer after unescaping; the payload string is built only when LF arrives
     * after the footer's CR.
     */
    private void processPayloadByte(byte b) {
        if (b == '\r') {
            // A second carriage return while waiting for the line feed is kept as payload
            if (state == ParserState.FOOTER_CR)
                buffer.add(b);
            else {
                // A backslash left pending when CR arrives is kept as a literal backslash, since
                // CR cannot be escaped.
                if (escapePending) {
                    buffer.add((byte) 0x5C);
                    escapePending = false;
                }
                setState(ParserState.FOOTER_CR);
            }
            return;
        }

        if (b == '\n') {
            // A line feed not preceded by the footer's carriage return is kept as payload
            if (state != ParserState.FOOTER_CR) {
                buffer.add(b);
                return;
            }
            setState(ParserState.FOOTER_LF);
            // With XorAtFooter the last buffered byte is the checksum: bytes 'A','B',0x03 before
            // CR LF give payload "AB" and checksumByte 0x03.
            if (checksumType == ChecksumType.XorAtFooter) {
                if (buffer.size() < 1) {
                    reportError("missing checksum byte");
                } else {
                    checksumByte = buffer.get(buffer.size() - 1);
                    buffer.remove(buffer.size() - 1);
                }
            }

            // A missing checksum leaves the payload unset and buffer as it was.
            if (state != ParserState.ERROR) {
                currentMessage.setPayload(new String(toByteArray(buffer), charset));
                buffer.clear();
            }
            return;
        }

        // Two backslashes yield one; a single one waits to see which byte it escapes.
        if (b == '\\') {
            if (escapePending) {
                buffer.add((byte) 0x5C);
                escapePending = false;
            } else {
                escapePending = true;
            }
            return;
        }

        // The escaped byte is translated, e.g. backslash-r to 0x0D and backslash-bar to '|'; any
        // other byte keeps its backslash and is logged.
        if (escapePending) {
            escapePending = false;
            if (b == '\"')
                buffer.add((byte) 0x22);
            else if (b == 'r')
                buffer.add((byte) 0x0D);
            else if (b == 'n')
                buffer.add((byte) 0x0A);
            else if (b == 't')
                buffer.add((byte) 0x09);
            else if (b == '|')
                buffer.add((byte) 0x7C);
            else {
                buffer.add((byte) 0x5C);
                buffer.add(b);
                log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", b, b));
            }
            return;
        }

        buffer.add(b);
    }

    private void writeBinaryByte(byte b) {
        // No bounds check is made here: reaching zero moves to AT_MESSAGE_END, so parseByte stops
        // routing bytes to this method.
        currentMessage.getBinaryStream().write(b);
        bytesRemaining--;
        if (bytesRemaining == 0)
            setState(ParserState.AT_MESSAGE_END);
    }

    /**
     * Unboxes the Byte list in order into a primitive array for the String constructor.
     */
    private byte[] toByteArray(List<Byte> list) {
        byte[] ret = new byte[list.size()];
        int i = 0;
        for (Byte b : list)
            ret[i++] = b;
        return ret;
    }

    /**
     * Set from the header digit; reset restores NoChecksum, so a message without the digit has no
     * byte stripped before CR LF.
     */
    private ChecksumType checksumType;
    private ParserState state;
    private DmccMessage currentMessage;
    private Charset charset;

    /**
     * Digits of the header number being read; cleared by reset or when an id or status code
     * starts.
     */
    private StringBuilder token;
    /**
     * True after a lone backslash in the payload, until the next byte resolves it.
     */
    private Boolean escapePending;
    private List<Byte> buffer;
    private byte checksumByte;
    /**
     * Binary bytes still expected after startBinary.
     */
    private int bytesRemaining;
    private int declaredLength;

    private Logger logger;
}
