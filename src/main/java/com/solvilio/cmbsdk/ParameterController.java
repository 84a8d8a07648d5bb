/*
 * Applies GET, SET and OTHER commands for one parameter, either to the BarcodeScanner decoder or
 * to fields of the shared CameraConnector, and saves and restores that parameter through
 * SharedPreferences. processCommand first finds which band of the inherited ordinalBounds table
 * the parameter's ordinal falls in, and then branches on the access mode. Each result is a string:
 * "ON"/"OFF" or numbers for reads, "" when a command is accepted or does not apply, and numeric
 * codes such as "102" for rejections. A SET that reaches the end of processCommand stores its
 * argument array in values. savePreferences writes that array as space-joined text, and
 * loadPreferences replays it through setFromString as a SET with numValues -1.
 */
package com.solvilio.cmbsdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvilio.cmbsdk.camera.CameraController;
import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance handles one ParamId. The tables ordinalBounds, charFlags, codeFlags and
 * symbolDirections, and the fields deviceName, firmwareVersion and maxThreads, are not declared
 * here and come from ParameterSet.
 */
class ParameterController extends ParameterSet {
    // codes that are switched on and off together with their subcodes
    private final ArrayList<Integer> masterCodes = new ArrayList<>(Arrays.asList(256, 32768, 64));
    /**
     * Fixed for the life of the instance. Its ordinal picks the processCommand band, getMasks()[0]
     * is the code passed to the decoder, and getMasks()[1] is the subcode, flag or param id that
     * goes with it.
     */
    final ParamId param;
    /**
     * Held for the controller's lifetime; processCommand reads and writes its fields directly, for
     * example scanLevel, maxResults and the roi settings.
     */
    private final CameraConnector connector;
    /**
     * Last accepted arguments. SET replaces this by reference (the caller's array is not copied),
     * and many GET cases echo it instead of asking the decoder.
     */
    int[] values;

    /**
     * connector is shared with the rest of the SDK, so a SET here changes live scanner behaviour
     * at once.
     */
    ParameterController(CameraConnector connector, ParamId p) {
        this.connector = connector;
        this.param = p;
        // Seeding with the ParamId defaults gives GET and savePreferences a value before any SET,
        // and it stays in place when loadPreferences finds no saved key.
        this.values = p.getDefaultValues();
    }

    /**
     * Joins values with single spaces, e.g. {0, 4, 20} gives "0 4 20"; null or empty gives "".
     * This is the text setFromString splits back apart.
     */
    private String valuesToString() {
        StringBuilder buffer = new StringBuilder();
        if (values != null && values.length > 0) {
            buffer.append(values[0]);
            for (int i = 1; i < values.length; i++) {
                buffer.append(" ").append(values[i]);
            }
        }

        return buffer.toString();
    }

    /**
     * Clears every flag in the list for one code. The CHKCHAR branches use it to wipe a whole
     * group before re-enabling a single entry.
     */
    public static void disableFlags(int code, int[] flags) {
        for (int flag : flags) {
            BarcodeScanner.MWBdisableFlag(code, flag);
        }
    }

    /**
     * Parses saved text such as "1 3" into {1, 3} and applies it as a SET. numValues -1 skips
     * every argument-count check but not the range checks. Null or empty text does nothing.
     */
    private void setFromString(String s) {
        if (!TextUtils.isEmpty(s)) {
            String[] strings = s.split(" ");
            int[] values = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Integer.parseInt(strings[i]);
            }
            // The status string is dropped, so a saved value that now fails a range check is not
            // applied and this.values keeps its previous array.
            processCommand(AccessMode.SET, values, -1);
        }
    }

    /**
     * True only when every bit of codeMask is set in the active-codes mask. For example, active
     * bits 0b0110 with mask 0b0100 give true, and mask 0b1100 gives false.
     */
    private boolean isCodeActive(int codeMask) {
        return (BarcodeScanner.MWBgetActiveCodes() & codeMask) == codeMask;
    }

    /**
     * Same all-bits test, made against the active subcodes of a single code.
     */
    private boolean isSubcodeActive(int code, int subcodeMask) {
        return (BarcodeScanner.MWBgetActiveSubcodes(code) & subcodeMask) == subcodeMask;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public String processCommand(AccessMode mode, int[] values, int numValues) {
        // First band: parameters switched as a whole code, where masks[0] is the code mask.
        if (0 <= param.ordinal() && param.ordinal() < ordinalBounds[0]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                // code 64 is switched through its subcodes
                boolean active = param.getMasks()[0] == 64
                        ? isSubcodeActive(param.getMasks()[0], param.getMasks()[1])
                        : isCodeActive(param.getMasks()[0]);
                return active ? "ON" : "OFF";
            } else if (mode == AccessMode.SET) {
                // Takes one argument, or none for a replay. values[0] == 1 enables, and any other
                // value disables.
                if (numValues != -1 && numValues != 1) {
                    return "102";
                }
                // Code 64 goes through setSubcode. Because 64 is in masterCodes, turning a subcode
                // on also enables the code, and turning one off disables the code once no subcode
                // is left.
                if (param.getMasks()[0] == 64) {
                    setSubcode(param.getMasks()[0], param.getMasks()[1], values[0] == 1);
                } else if (values[0] == 1) {
                    BarcodeScanner.MWBenableCode(param.getMasks()[0]);
                } else {
                    BarcodeScanner.MWBdisableCode(param.getMasks()[0]);
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[0] <= param.ordinal() && param.ordinal() < ordinalBounds[1]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                return isSubcodeActive(param.getMasks()[0], param.getMasks()[1]) ? "ON" : "OFF";
            } else if (mode == AccessMode.SET) {
                if (numValues != -1 && numValues != 1) {
                    return "102";
                }
                setSubcode(param.getMasks()[0], param.getMasks()[1], values[0] == 1);
            } else {
                return "";
            }
        } else if (ordinalBounds[1] <= param.ordinal() && param.ordinal() < ordinalBounds[2]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                switch (param) {
                    case CHKCHAR_CHAR_FLAGS:
                    case CHKCHAR_CODE_FLAGS:
                        // Reports the stored index, not the decoder flags themselves.
                        return String.valueOf(this.values[0]);
                    case UPC_EAN_SUPPLEMENT:
                        // Echoes the stored choice, e.g. "3", although the decoder only holds one
                        // flag for this setting.
                        return valuesToString();
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // On only when every bit of masks[1] is set in the code's flags.
                        return (isFlagSet(param.getMasks()[0], param.getMasks()[1])) ? "ON" : "OFF";
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                if (numValues != -1 && numValues != 1) {
                    return "102";
                }
                switch (param) {
                    case CHKCHAR_CHAR_FLAGS:
                    case CHKCHAR_CODE_FLAGS:
                    case I2O5_CHKCHAR:
                    case UPC_EAN_SUPPLEMENT:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // Expects a two-value array: values[0] picks the entry in charFlags and
                        // values[1] == 1 enables it. SettingsManager adds values[1], the state of
                        // C11.CHKCHAR or MSI.CHKCHAR, to the one value counted above.
                        if (param == ParamId.CHKCHAR_CHAR_FLAGS) {
                            // values[0] indexes charFlags, and only indices 0 and 1 are accepted.
                            if (values[0] != 0 && values[0] != 1) {
                                return "102";
                            }
                            // Clearing the whole group first means that after a later enable only
                            // the chosen flag is set. When values[1] is not 1, the group is left
                            // with all flags off.
                            disableFlags(param.getMasks()[0], charFlags);

                            if (values[1] == 1) {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], charFlags[values[0]]);
                            }

                        } else if (param == ParamId.CHKCHAR_CODE_FLAGS) {
                            // values[0] is an index into codeFlags, from 0 to 5.
                            if (values[0] < 0 || values[0] > 5) {
                                return "102";
                            }
                            disableFlags(param.getMasks()[0], codeFlags);

                            if (values[1] == 1) {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], codeFlags[values[0]]);
                            }

                        } else if (param == ParamId.UPC_EAN_SUPPLEMENT) {
                            if (values[0] < 0 || values[0] > 4) {
                                return "102";
                            }

                            // Any choice from 1 to 4 clears flag 1, and 0 sets it. For example, a
                            // SET of {3} disables flag 1 and stores {3}, so GET returns "3".
                            if (values[0] > 0) {
                                BarcodeScanner.MWBdisableFlag(param.getMasks()[0], 1);
                            } else {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], 1);
                            }

                        } else {
                            // The remaining cases are plain on/off flags, where masks[1] names the
                            // flag.
                            if (values[0] == 1) {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], param.getMasks()[1]);
                            } else {
                                BarcodeScanner.MWBdisableFlag(param.getMasks()[0], param.getMasks()[1]);
                            }
                        }
                        break;
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[2] <= param.ordinal() && param.ordinal() < ordinalBounds[3]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                // Echoes the stored triple, e.g. {0, 4, 20} gives "OFF 4 20".
                return (this.values[0] == 1 ? "ON" : "OFF") + " " + this.values[1] + " " + this.values[2];
            } else if (mode == AccessMode.SET) {
                // && binds tighter than ||, so the count test is (numValues != -1 && numValues !=
                // 3), and the range tests run even for replays. values[1] must be 2..50 and
                // values[2] must be values[1]..50. For example, {0, 4, 20} passes and {0, 4, 3} is
                // rejected.
                if (numValues != -1 && numValues != 3 || values[1] < 2 || 50 < values[1]
                        || values[2] < values[1] || 50 < values[2]) {
                    return "102";
                }
                // With values[0] == 1 the minimum length becomes 0; otherwise values[1] is sent.
                // values[2] is kept only in this.values.
                if (values[0] == 1) {
                    BarcodeScanner.MWBsetMinLength(param.getMasks()[0], 0);
                } else {
                    BarcodeScanner.MWBsetMinLength(param.getMasks()[0], values[1]);
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[3] <= param.ordinal() && param.ordinal() < ordinalBounds[4]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                switch (param) {
                    case DEVICE_FIRMWARE_VER:
                        return firmwareVersion;
                    case DECODER_EFFORT:
                    case DECODER_1D_SYMBOLORIENTATION:
                        return valuesToString();
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                switch (param) {
                    case DEVICE_FIRMWARE_VER:
                        // Read-only here: every SET is answered with "101".
                        return "101";
                    case DECODER_EFFORT:
                        if (numValues != -1 && numValues != 1 || values[0] < 1 || 5 < values[0]) {
                            return "102";
                        }
                        // The level is stored on the connector and also sent to the decoder.
                        connector.scanLevel = values[0];
                        BarcodeScanner.MWBsetLevel(values[0]);
                        break;
                    case DECODER_1D_SYMBOLORIENTATION:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || 3 < values[0]) {
                            return "102";
                        }
                        // values[0] from 0 to 3 picks an entry of symbolDirections, and that entry
                        // is what the decoder receives.
                        BarcodeScanner.MWBsetDirection(symbolDirections[values[0]]);
                        break;
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[4] <= param.ordinal() && param.ordinal() < ordinalBounds[5]) {
            if (mode == AccessMode.GET) {
                switch (param) {
                    case TRIGGER_TYPE:
                    case LIGHT_AIMER:
                    case LIGHT_AIMER_TIMEOUT:
                    case IMAGE_FORMAT:
                    case IMAGE_QUALITY:
                    case IMAGE_SIZE:
                    case DATA_RESULT_TYPE:
                    case DEVICE_ID:
                    case COM_DMCC_RESPONSE:
                    case COM_DMCC_HEADER:
                    case MULTICODE_ALLOW_REREAD:
                    case FOCUS_FOCUSTIME:
                    case DECODER_MAX_SCAN_TIMEOUT:
                    case BEEP_GOOD:
                        if (numValues > 0) {
                            return "102";
                        }
                        // These report the stored array. LIGHT_AIMER, LIGHT_AIMER_TIMEOUT and
                        // DEVICE_ID are only validated and stored by SET, so their GET returns the
                        // last accepted value.
                        return valuesToString();
                    case LIGHT_INTERNAL_ENABLE:
                        if (numValues > 0) {
                            return "102";
                        }
                        // In camera modes other than 0 and 2, the light always reads as ON.
                        if (connector.cameraMode != 0 && connector.cameraMode != 2) {
                            return "ON";
                        }
                        // While the camera is open, the live flash state is reported; before that,
                        // the pending internalLightEnabled choice is reported.
                        if (connector.cameraController.opened) {
                            return connector.flashOn ? "ON" : "OFF";
                        }
                        return connector.internalLightEnabled ? "ON" : "OFF";
                    case DEVICE_NAME:
                        if (numValues > 0) {
                            return "102";
                        }
                        // Builds the name on first read from the last six characters of the device
                        // ID. For example, an ID ending in "6789AB" gives "MX-6789AB". A name that
                        // is already set is returned unchanged.
                        if (TextUtils.isEmpty(deviceName) && BarcodeScanner.MWBgetDeviceID() != null)
                            deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
                        return deviceName;
                    case DEVICE_SERIAL_NUMBER:
                        if (numValues > 0) {
                            return "102";
                        }
                        // "N/A" stands in when the decoder reports no ID.
                        return BarcodeScanner.MWBgetDeviceID() != null ? BarcodeScanner.MWBgetDeviceID() : "N/A";
                    case DEVICE_TYPE:
                        if (numValues > 0) {
                            return "102";
                        }
                        return "MX-Mobile";
                    case SYMBOL_MICROPDF417:
                        if (numValues > 0) {
                            return "102";
                        }
                        return isSubcodeActive(param.getMasks()[0], param.getMasks()[1]) ? "ON" : "OFF";
                    case MULTICODE_NUMBER_OF_CODES:
                        if (numValues > 0) {
                            return "102";
                        }
                        return String.valueOf(connector.maxResults);
                    case MULTICODE_ALLOW_PARTIAL:
                        if (numValues > 0) {
                            return "102";
                        }
                        return this.values[0] == 1 ? "ON" : "OFF";
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        // Unlike the other reads, this one takes a selector in values[0]. 0
                        // reports maxResults, 1 maxDataMatrix, 2 maxQrAztec, 3 max1D and 5
                        // maxDotCode; 4 and any other value return "102".
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        switch (values[0]) {
                            case 0:
                                return String.valueOf(connector.maxResults);
                            case 1:
                                return String.valueOf(connector.maxDataMatrix);
                            case 2:
                                return String.valueOf(connector.maxQrAztec);
                            case 3:
                                return String.valueOf(connector.max1D);
                            case 5:
                                return String.valueOf(connector.maxDotCode);
                            default:
                                return "102";
                        }
                    case SYMBOL_TELEPEN:
                        if (numValues > 0) {
                            return "102";
                        }
                        // Read through the active-codes mask, like the first band, although this
                        // parameter sits in the sixth band.
                        return isCodeActive(param.getMasks()[0]) ? "ON" : "OFF";
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                switch (param) {
                    case TRIGGER_TYPE:
                        // Only 2 and 5 are accepted.
                        if (numValues != -1 && numValues != 1 || values[0] != 2 && values[0] != 5) {
                            return "102";
                        }
                        connector.triggerMode = values[0];
                        break;
                    case LIGHT_AIMER:
                        // Validated and then only stored in this.values; nothing else changes.
                        if (numValues != -1 && numValues != 1 || values[0] != 0 && values[0] != 1) {
                            return "102";
                        }
                        break;
                    case LIGHT_AIMER_TIMEOUT:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 600) {
                            return "102";
                        }
                        break;
                    case IMAGE_FORMAT:
                        // Each image setting is stored on the connector as the raw number: format
                        // 0..2, quality 0..100, size 0..3.
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 2) {
                            return "102";
                        }
                        connector.imageFormat = values[0];
                        break;
                    case IMAGE_QUALITY:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 100) {
                            return "102";
                        }
                        connector.imageQuality = values[0];
                        break;
                    case IMAGE_SIZE:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 3) {
                            return "102";
                        }
                        connector.imageScale = values[0];
                        break;
                    case DATA_RESULT_TYPE:
                    case DEVICE_SERIAL_NUMBER:
                    case DEVICE_TYPE:
                        // These refuse SET with "101". DEVICE_SERIAL_NUMBER and DEVICE_TYPE are
                        // computed on GET rather than stored.
                        return "101";
                    case DEVICE_ID:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        break;
                    case COM_DMCC_RESPONSE:
                        // Response and header format each accept 0..2 and are kept only on the
                        // connector.
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 2) {
                            return "102";
                        }
                        connector.statusLevel = values[0];
                        break;
                    case COM_DMCC_HEADER:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 2) {
                            return "102";
                        }
                        connector.headerFormat = values[0];
                        break;
                    case MULTICODE_ALLOW_REREAD:
                        // Accepts 0..100, stored as is in duplicateWindow.
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 100) {
                            return "102";
                        }
                        connector.duplicateWindow = values[0];
                        break;
                    case FOCUS_FOCUSTIME:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 10) {
                            return "102";
                        }
                        // Seconds become milliseconds, e.g. 3 becomes 3000. The same number is
                        // copied into the static CameraController.autoFocusDelay.
                        connector.focusTimeMs = values[0] * 1000;
                        CameraController.autoFocusDelay = connector.focusTimeMs;
                        break;
                    case DECODER_MAX_SCAN_TIMEOUT:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 120) {
                            return "102";
                        }
                        // Seconds from 0 to 120 are stored as milliseconds, e.g. 30 becomes 30000.
                        connector.timeoutMs = values[0] * 1000;
                        break;
                    case BEEP_GOOD:
                        // Two arguments: a count from 0 to 3, then a tone from 0 to 2, checked in
                        // two steps.
                        if (numValues != -1 && numValues != 2 || values[0] < 0 || values[0] > 3) {
                            return "102";
                        }
                        if (values[1] < 0 || values[1] > 2) {
                            return "102";
                        }
                        connector.beepCount = values[0];
                        connector.beepTone = values[1];
                        break;
                    case LIGHT_INTERNAL_ENABLE:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        // Outside camera modes 0 and 2 the request is accepted without effect, and
                        // values is still stored; GET reports ON in those modes.
                        if (connector.cameraMode != 0 && connector.cameraMode != 2) {
                            break;
                        }
                        // An open camera gets the change now through setFlashAsync; otherwise the
                        // choice is only recorded in internalLightEnabled.
                        if (connector.cameraController.opened) {
                            connector.setFlashAsync(values[0] == 1);
                        } else {
                            connector.internalLightEnabled = values[0] == 1;
                        }
                        break;
                    case DEVICE_NAME:
                        // Only a replay (numValues -1) can reset the name, and it ignores values:
                        // the name is rebuilt from the device ID, or set to "" when there is none.
                        // It returns before the final assignment, so this.values stays as it was.
                        // Any count from a caller gets "101".
                        if (numValues == -1) {
                            if (BarcodeScanner.MWBgetDeviceID() != null)
                                deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
                            else
                                deviceName = "";
                            return "";
                        } else
                            return "101";
                    case SYMBOL_MICROPDF417:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        setSubcode(param.getMasks()[0], param.getMasks()[1], values[0] == 1);
                        break;
                    case MULTICODE_NUMBER_OF_CODES:
                        // One to 255 results overall.
                        if (numValues != -1 && numValues != 1 || values[0] < 1 || values[0] > 255) {
                            return "102";
                        }
                        // Lowering the overall count clamps every per-type maximum, keeping each
                        // one at or below maxResults.
                        connector.maxResults = values[0];
                        if (connector.maxDataMatrix > connector.maxResults) {
                            connector.maxDataMatrix = connector.maxResults;
                        }
                        if (connector.maxQrAztec > connector.maxResults) {
                            connector.maxQrAztec = connector.maxResults;
                        }
                        if (connector.max1D > connector.maxResults) {
                            connector.max1D = connector.maxResults;
                        }
                        if (connector.maxDotCode > connector.maxResults) {
                            connector.maxDotCode = connector.maxResults;
                        }
                        // Flag 256 on code 0 is set whenever more than one result is allowed. For
                        // example, with max1D at 5, a SET of 3 clamps max1D to 3 and sets the
                        // flag, while a SET of 1 clears it.
                        if (connector.maxResults > 1) {
                            BarcodeScanner.MWBenableFlag(0, 256);
                        } else {
                            BarcodeScanner.MWBdisableFlag(0, 256);
                        }
                        break;
                    case MULTICODE_ALLOW_PARTIAL:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        connector.allowPartial = values[0] == 1;
                        break;
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        // Two arguments: a selector (0 for overall; 1, 2, 3 or 5 for a type) and a
                        // count from 0 to 255. Selector 0 with count 0 is refused, so maxResults
                        // stays at least 1, but a per-type limit may be 0. Selector 4 passes this
                        // check and is refused by the switch default.
                        if (numValues != -1 && numValues != 2) {
                            return "102";
                        }
                        if (values[0] < 0 || values[0] > 5 || values[1] < 0 || values[1] > 255 || (values[0] == 0 && values[1] == 0)) {
                            return "102";
                        }

                        // Selector 0 repeats the clamping and flag update of
                        // MULTICODE_NUMBER_OF_CODES. The per-type selectors must stay at or below
                        // the current maxResults.
                        switch (values[0]) {
                            case 0:
                                connector.maxResults = values[1];
                                if (connector.maxDataMatrix > connector.maxResults) {
                                    connector.maxDataMatrix = connector.maxResults;
                                }
                                if (connector.maxQrAztec > connector.maxResults) {
                                    connector.maxQrAztec = connector.maxResults;
                                }
                                if (connector.max1D > connector.maxResults) {
                                    connector.max1D = connector.maxResults;
                                }
                                if (connector.maxDotCode > connector.maxResults) {
                                    connector.maxDotCode = connector.maxResults;
                                }
                                if (connector.maxResults > 1) {
                                    BarcodeScanner.MWBenableFlag(0, 256);
                                } else {
                                    BarcodeScanner.MWBdisableFlag(0, 256);
                                }
                                break;
                            case 1:
                                if (values[1] <= connector.maxResults) {
                                    connector.maxDataMatrix = values[1];
                                } else {
                                    // For example, with maxResults 4 a request of {1, 6} gets
                                    // "104" and changes nothing.
                                    return "104";
                                }
                                break;
                            case 2:
                                if (values[1] <= connector.maxResults) {
                                    connector.maxQrAztec = values[1];
                                } else {
                                    return "104";
                                }
                                break;
                            case 3:
                                if (values[1] <= connector.maxResults) {
                                    connector.max1D = values[1];
                                } else {
                                    return "104";
                                }
                                break;
                            case 5:
                                if (values[1] <= connector.maxResults) {
                                    connector.maxDotCode = values[1];
                                } else {
                                    return "104";
                                }
                                break;
                            default:
                                return "102";
                        }

                        // The array, e.g. {2, 3}, is stored after this, but savePreferences writes
                        // this parameter from the connector fields, not from values.
                        break;
                    case SYMBOL_TELEPEN:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        if (values[0] == 1) {
                            // Same whole-code switch as the first band: 1 enables the code and any
                            // other value disables it.
                            BarcodeScanner.MWBenableCode(param.getMasks()[0]);
                        } else {
                            BarcodeScanner.MWBdisableCode(param.getMasks()[0]);
                        }
                        break;
                    default:
                        return "";
                }
            } else if (mode == AccessMode.OTHER) {
                switch (param) {
                    case TRIGGER:
                    case BEEP:
                        // In OTHER mode only TRIGGER and BEEP give a non-empty answer, "501";
                        // nothing is changed either way.
                        return "501";
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[5] <= param.ordinal() && param.ordinal() < ordinalBounds[6]) {
            if (mode == AccessMode.GET) {
                switch (param) {
                    case DECODER_DISPLAY_TARGET:
                    case DECODER_USE_CENTERING:
                    case DECODER_TARGET_DECODING:
                        if (numValues > 0) {
                            return "102";
                        }
                        return this.values[0] == 1 ? "ON" : "OFF";
                    case DECODER_THREADS_USED:
                    case DECODER_CENTERING_WINDOW:
                    case DECODER_REREAD_TIME:
                    case CAMERA_ZOOM:
                    case CAMERA_ZOOM_PERCENT:
                        if (numValues > 0) {
                            return "102";
                        }
                        return valuesToString();
                    case DECODER_ROI_PERCENT:
                        if (numValues <= 0 && connector.scanView != null) {
                            // Needs no arguments and a scan view; otherwise it returns "102".
                            // Arrays.toString gives text such as "[10, 20, 80, 60]", and the regex
                            // removes the commas and brackets to leave "10 20 80 60".
                            return Arrays.toString(connector.scanView.getScanArea(connector.roiInPercent)).replaceAll("[,\\]\\[]", "");
                        } else {
                            return "102";
                        }
                    case DATABAR_GROUP:
                    case SYMBOL_C39_CONVERT_TO_C32:
                    case SYMBOL_4STATE_AUS:
                        if (numValues > 0) {
                            return "102";
                        }
                        // C39 to C32 conversion is a flag on its code, while the other two in this
                        // group are subcodes.
                        if (param == ParamId.SYMBOL_C39_CONVERT_TO_C32) {
                            return (isFlagSet(param.getMasks()[0], param.getMasks()[1])) ? "ON" : "OFF";
                        } else {
                            return (isSubcodeActive(param.getMasks()[0], param.getMasks()[1])) ? "ON" : "OFF";
                        }
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                switch (param) {
                    case DECODER_THREADS_USED:
                        // The upper bound is the inherited maxThreads.
                        if (numValues != -1 && numValues != 1 || values[0] < 1 || values[0] > maxThreads) {
                            return "102";
                        }
                        connector.maxConcurrentScans = values[0];
                        break;
                    case DECODER_CENTERING_WINDOW:
                        if (numValues != -1 && numValues != 4) {
                            return "102";
                        }
                        // values[0] and values[1] must be 0..100; values[2] and values[3] must be
                        // 1..100. All four are stored on the connector.
                        if (values[0] < 0 || values[0] > 100 || values[1] < 0 || values[1] > 100 || values[2] < 1 || values[2] > 100 || values[3] < 1 || values[3] > 100) {
                            return "102";
                        }
                        connector.roiCenterX = values[0];
                        connector.roiCenterY = values[1];
                        connector.roiWidth = values[2];
                        connector.roiHeight = values[3];
                        // The region is recomputed only while target decoding is on; otherwise the
                        // new numbers stay in the connector fields.
                        if (connector.roiEnabled && connector.scanView != null) {
                            connector.scanView.updateScanRegion();
                        }
                        break;
                    case DECODER_REREAD_TIME:
                        if (numValues != -1 && numValues != 1 || values[0] < 0 || values[0] > 10000) {
                            return "102";
                        }
                        connector.rereadTimeMs = values[0];
                        // Integer division gives whole seconds: 2500 ms becomes 2, and anything
                        // below 1000 becomes 0.
                        BarcodeScanner.MWBsetDuplicatesTimeout((connector.rereadTimeMs / 1000));
                        break;
                    case DECODER_ROI_PERCENT:
                        if (numValues != -1 && numValues != 4) {
                            return "102";
                        }
                        if (connector.scanView == null) {
                            return "102";
                        }
                        // values is checked against four limit pairs. In pixel mode, roiLimits[0]
                        // and [2] are the lower bounds of values[0] and values[2], and
                        // roiLimits[1] and [3] are the upper bounds of values[1] and values[3].
                        connector.roiLimits = connector.scanView.getPreviewBounds();
                        // Percent mode: values[0] 0..94, values[1] 5..(100 - values[0]), values[2]
                        // 0..94, values[3] 5..(100 - values[2]). Pixel mode: values[0] below
                        // values[1], and values[1] at least values[0] + 64; the same holds for
                        // values[2] and values[3]. For example, with limits {0, 1280, 0, 720},
                        // {100, 400, 80, 300} passes the range check.
                        int minLeft = (connector.roiInPercent) ? 0 : connector.roiLimits[0];
                        int minTop = (connector.roiInPercent) ? 0 : connector.roiLimits[2];
                        int maxLeft = (connector.roiInPercent) ? 95 : values[1];
                        int maxTop = (connector.roiInPercent) ? 95 : values[3];
                        int minRight = (connector.roiInPercent) ? 5 : (64 + values[0]);
                        int minBottom = (connector.roiInPercent) ? 5 : (64 + values[2]);
                        int maxRight = (connector.roiInPercent) ? 100 - values[0] : connector.roiLimits[1];
                        int maxBottom = (connector.roiInPercent) ? 100 - values[2] : connector.roiLimits[3];

                        // Percent mode turns alignment off on the connector, and the change
                        // persists, so the multiple-of-8/4 rule applies only to pixel values.
                        if (connector.roiInPercent)
                            connector.roiAlignment = false;

                        if ((values[0] < minLeft) || (values[0] >= maxLeft) || (values[1] < minRight) || (values[1] > maxRight)
                                || (values[2] < minTop) || (values[2] >= maxTop) || (values[3] < minBottom) || (values[3] > maxBottom)) {
                            // A range failure is checked before alignment. In the pixel example
                            // above, 100 % 8 is 4, so with alignment on that array still gets
                            // "102".
                            return "102";
                        } else if (connector.roiAlignment) {
                            // first two values must be multiples of 8, the last two multiples of 4
                            if ((values[0] % 8 != 0) || (values[1] % 8 != 0)
                                    || (values[2] % 4 != 0) || (values[3] % 4 != 0)) {
                                return "102";
                            }
                        }
                        // The region is applied only after every check has passed.
                        connector.scanView.setScanArea(values, connector.roiInPercent, true);
                        break;
                    case DECODER_DISPLAY_TARGET:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        // Stored only on the connector; nothing is recomputed here.
                        connector.roiOverlay = values[0] == 1;
                        break;
                    case DECODER_USE_CENTERING:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        connector.roiCentered = values[0] == 1;
                        if (connector.roiEnabled && connector.scanView != null) {
                            connector.scanView.updateScanRegion();
                        }
                        break;
                    case DECODER_TARGET_DECODING:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        // Enabling recomputes the region when a scan view exists; disabling zeroes
                        // the decoder's target rectangle.
                        if (values[0] == 1) {
                            connector.roiEnabled = true;
                            if (connector.scanView != null) {
                                connector.scanView.updateScanRegion();
                            }
                        } else {
                            connector.roiEnabled = false;
                            BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
                        }
                        break;
                    case CAMERA_ZOOM:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        if (values[0] < 0 || values[0] > 2) {
                            return "102";
                        }
                        connector.zoomMode = values[0];
                        // this.values is assigned before refreshDisplay because this controller's
                        // values may be read while the zoom is applied. The assignment is repeated
                        // at the end of the method.
                        this.values = values;
                        connector.refreshDisplay();
                        break;
                    case CAMERA_ZOOM_PERCENT:
                        if (numValues != -1 && numValues != 2) {
                            return "102";
                        }
                        // Low and high values from 100 to 1000, with low not above high, e.g.
                        // {100, 400}.
                        if (values[0] < 100 || values[0] > 1000 || values[1] < 100 || values[1] > 1000 || values[0] > values[1]) {
                            return "102";
                        }
                        connector.zoomLow = values[0];
                        connector.zoomHigh = values[1];
                        this.values = values;
                        // updateMaxZoom runs before refreshDisplay, and both run after this.values
                        // already holds the new pair.
                        connector.updateMaxZoom();
                        connector.refreshDisplay();
                        break;
                    case DATABAR_GROUP:
                    case SYMBOL_C39_CONVERT_TO_C32:
                    case SYMBOL_4STATE_AUS:
                        if (numValues != -1 && numValues != 1) {
                            return "102";
                        }
                        if (param == ParamId.SYMBOL_C39_CONVERT_TO_C32) {
                            if (values[0] == 1) {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], param.getMasks()[1]);
                            } else {
                                BarcodeScanner.MWBdisableFlag(param.getMasks()[0], param.getMasks()[1]);
                            }
                        } else {
                            // Routed through setSubcode, so a subcode of a master code also moves
                            // its parent code.
                            setSubcode(param.getMasks()[0], param.getMasks()[1], values[0] == 1);
                        }
                        break;
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[6] <= param.ordinal() && param.ordinal() < ordinalBounds[7]) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                switch (param) {
                    case C25_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case C39_QZ_SIZE:
                    case C128_QZ_SIZE:
                        // Returns the decoder number itself, not ON/OFF.
                        return String.valueOf(
                                BarcodeScanner.MWBgetParam(param.getMasks()[0], param.getMasks()[1])
                        );
                    case QR_MODEL2:
                    case QR_MICRO:
                        return (isSubcodeActive(param.getMasks()[0], param.getMasks()[1])) ? "ON" : "OFF";
                    case TELEPEN_VERIFICATION:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION:
                        // Only a decoder value of exactly 1 reads as ON.
                        return (BarcodeScanner.MWBgetParam(param.getMasks()[0], param.getMasks()[1]) == 1) ? "ON" : "OFF";
                    case TELEPEN_FORCE_NUMERIC:
                        return (isFlagSet(param.getMasks()[0], param.getMasks()[1])) ? "ON" : "OFF";
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                // One shared count check covers every parameter in this band.
                if (numValues != -1 && numValues != 1) {
                    return "102";
                }

                switch (param) {
                    case TELEPEN_VERIFICATION:
                    case TELEPEN_FORCE_NUMERIC:
                    case QR_MODEL2:
                    case QR_MICRO:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION:
                    case C25_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE:
                    case C39_QZ_SIZE:
                    case C128_QZ_SIZE:
                        if (param == ParamId.C25_QZ_SIZE
                                || param == ParamId.CODABAR_QZ_SIZE
                                || param == ParamId.I205_QZ_SIZE
                                || param == ParamId.MSI_QZ_SIZE
                                || param == ParamId.C11_QZ_SIZE
                                || param == ParamId.C39_QZ_SIZE
                                || param == ParamId.C128_QZ_SIZE) {

                            // 0..100, passed straight to MWBsetParam.
                            if (values[0] < 0 || values[0] > 100)
                                return "102";

                            BarcodeScanner.MWBsetParam(param.getMasks()[0], param.getMasks()[1], values[0]);
                        } else if ((param == ParamId.QR_MODEL2)
                                || (param == ParamId.QR_MICRO)) {

                            setSubcode(param.getMasks()[0], param.getMasks()[1], values[0] == 1);
                        } else if (param == ParamId.TELEPEN_VERIFICATION
                                || param == ParamId.C11_VERIFICATION
                                || param == ParamId.C128_VERIFICATION
                                || param == ParamId.C25_VERIFICATION
                                || param == ParamId.C93_VERIFICATION
                                || param == ParamId.C39_VERIFICATION
                                || param == ParamId.CODABAR_VERIFICATION
                                || param == ParamId.I2O5_VERIFICATION
                                || param == ParamId.UPC_EAN_VERIFICATION
                                || param == ParamId.MSI_VERIFICATION
                                || param == ParamId.DATABAR_VERIFICATION) {

                            // Any value other than 1 is written as 0.
                            int verify = (values[0] == 1) ? 1 : 0;
                            BarcodeScanner.MWBsetParam(param.getMasks()[0], param.getMasks()[1], verify);
                        } else if (param == ParamId.TELEPEN_FORCE_NUMERIC) {
                            if (values[0] == 1) {
                                BarcodeScanner.MWBenableFlag(param.getMasks()[0], param.getMasks()[1]);
                            } else {
                                BarcodeScanner.MWBdisableFlag(param.getMasks()[0], param.getMasks()[1]);
                            }
                        }
                        break;
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else if (ordinalBounds[7] <= param.ordinal()) {
            if (mode == AccessMode.GET) {
                if (numValues > 0) {
                    return "102";
                }
                switch (param) {
                    case C11_CODESIZE_RANGE:
                    case C25_CODESIZE_RANGE:
                    case CODESIZE_RANGE_1:
                    case CODESIZE_RANGE_2:
                    case CODESIZE_RANGE_3:
                    case CODESIZE_RANGE_4:
                    case CODESIZE_RANGE_5:
                    case DECODER_MAX_THREADS:
                        // Reported from this.values only. SET has no case for these, so it ends in
                        // the default "" before anything is stored.
                        return valuesToString();
                    case VIBRATION_GOOD:
                    case C11_CHKCHAR:
                    case MSI_CHKCHAR:
                        return this.values[0] == 1 ? "ON" : "OFF";
                    default:
                        return "";
                }
            } else if (mode == AccessMode.SET) {
                if (numValues != -1 && numValues != 1) {
                    return "102";
                }
                switch (param) {
                    // values[1] is the flag index, which SettingsManager adds to the one value
                    // counted above. Disabling clears every char flag.
                    case C11_CHKCHAR:
                        if (values[0] == 1) {
                            BarcodeScanner.MWBenableFlag(param.getMasks()[0], charFlags[values[1]]);
                        } else {
                            disableFlags(param.getMasks()[0], charFlags);
                        }
                        break;
                    case MSI_CHKCHAR:
                        // MSI uses codeFlags where C11 uses charFlags; disabling clears the whole
                        // list.
                        if (values[0] == 1) {
                            BarcodeScanner.MWBenableFlag(param.getMasks()[0], codeFlags[values[1]]);
                        } else {
                            disableFlags(param.getMasks()[0], codeFlags);
                        }
                        break;
                    case VIBRATION_GOOD:
                        // Changes only the connector field; this.values is stored below.
                        connector.vibrateOnScan = values[0] == 1;
                        break;
                    default:
                        return "";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
        // Reached only by SET cases that break out of their switch. The caller's array becomes
        // this.values, which GET echoes and savePreferences writes.
        this.values = values;
        return "";
    }

    /**
     * Switches one subcode, then keeps the parent code in step for codes in masterCodes. Turning
     * any subcode on enables the code; turning one off disables the code only once
     * MWBgetActiveSubcodes reports 0. For example, for code 256 with two subcodes on, disabling
     * one keeps the code, and disabling the second turns it off. Other codes are never enabled or
     * disabled here.
     */
    public void setSubcode(int code, int subcode, boolean isOn) {
        if (isOn) {
            BarcodeScanner.MWBenableSubcode(code, subcode);
        } else {
            BarcodeScanner.MWBdisableSubcode(code, subcode);
        }
        if (masterCodes.contains(code)) {
            if (isOn) {
                BarcodeScanner.MWBenableCode(code);
            } else if (BarcodeScanner.MWBgetActiveSubcodes(code) == 0) {
                BarcodeScanner.MWBdisableCode(code);
            }
        }
    }

    /**
     * DEVICE_NAME is saved as its name text, and every other parameter as its space-joined values,
     * under the parameter name. apply writes to memory at once and to storage in the background.
     */
    void savePreferences(SharedPreferences sh) {
        String value = ParamId.DEVICE_NAME.getName().equals(param.getName()) ? deviceName : valuesToString();
        SharedPreferences.Editor editor = sh.edit();
        // This parameter's state lives in connector fields, so it saves five keys suffixed _0 to
        // _3 and _5, each holding "selector count", e.g. "2 4". Replaying each one as a two-value
        // SET restores one limit.
        if (param == ParamId.MULTICODE_MAX_NUMBER_OF_CODES) {
            editor.putString(param.getName() + "_0", "0 " + connector.maxResults);
            editor.putString(param.getName() + "_1", "1 " + connector.maxDataMatrix);
            editor.putString(param.getName() + "_2", "2 " + connector.maxQrAztec);
            editor.putString(param.getName() + "_3", "3 " + connector.max1D);
            editor.putString(param.getName() + "_5", "5 " + connector.maxDotCode);
        } else {
            editor.putString(param.getName(), value);
        }
        editor.apply();
    }

    /**
     * True only when every bit of flag is set in the code's flag word.
     */
    public final boolean isFlagSet(int codeID, int flag) {
        return (BarcodeScanner.MWBgetFlags(codeID) & flag) == flag;
    }

    /**
     * Replays each saved entry through processCommand, except the device name, which is read back
     * as text. A missing key returns null and is skipped, leaving the current values in place.
     */
    void loadPreferences(SharedPreferences sh) {
        // _0 is replayed first, so maxResults is restored before the per-type limits; a limit
        // above it would get "104". Index 4 is skipped because savePreferences never writes _4.
        if (param == ParamId.MULTICODE_MAX_NUMBER_OF_CODES) {
            for (int i = 0; i <= 5; i++) {
                if (i != 4) {
                    setFromString(sh.getString(param.getName() + "_" + i, null));
                }
            }
        } else if (param == ParamId.DEVICE_NAME) {
            // saved as text, from the shared field
            deviceName = sh.getString(param.getName(), deviceName);
        } else {
            // Other parameters replay their single saved string through setFromString.
            setFromString(sh.getString(param.getName(), null));
        }
    }

}
