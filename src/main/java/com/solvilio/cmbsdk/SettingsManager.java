/*
 * Keeps one ParameterController per ParamId and answers text GET/SET commands against them,
 * returning status strings: "0" or "" on success and codes such as "101", "102" and "501" on
 * failure. handleCommand first calls validateCommand, which stores the access mode in a field that
 * the later steps read. It then parses the arguments and routes the device name, the result-type
 * flags and the paired check-character settings to their own handling. Persistent values are
 * loaded, stored or cleared through one SharedPreferences file that is opened on first use.
 */
package com.solvilio.cmbsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;

class SettingsManager extends ParameterSet {
    private final String prefsName = "com.solvilio.cmbsdk_config";

    private final CameraConnector cameraConnector;
    /**
     * Written by validateCommand and read by the rest of handleCommand, so it holds the mode of
     * the most recent command only.
     */
    private AccessMode accessType;

    /**
     * Filled in ParamId declaration order, so findSetting returns the first controller whose name
     * matches.
     */
    final ArrayList<ParameterController> settings = new ArrayList<>();
    private SharedPreferences preferences;

    public SettingsManager(CameraConnector cameraConnector) {
        this.cameraConnector = cameraConnector;
        for (ParamId id: ParamId.values()) {
            this.settings.add(new ParameterController(this.cameraConnector, id));
        }
    }

    /**
     * Checks that every set bit is a supported flag and, if so, copies the mask to the camera
     * connector. For example, 5 is binary 101; bits 0 and 2 are both supported, ans becomes 1 + 4
     * = 5, which matches, so the result is "0". 32 sets only bit 5, which is unsupported, so ans
     * stays 0 and the result is "102".
     */
    private String applyFlagBits(int bits) {
        if (bits < 0) {
            return "102";
        }
        String binaryString = "" + Integer.toBinaryString(bits);
        // Reversed so that character idx holds bit idx, the least significant bit first.
        binaryString = new StringBuilder(binaryString).reverse().toString();
        int binaryStringLength = binaryString.length();
        boolean[] validFlags = new boolean[]
                        {
                                true, true, true, true, true, false, false, true, false, false,
                                false
                        };
        boolean[] boolFlagStates = new boolean[11];
        int ans = 0;
        // Eleven or more bits, so values of 2048 and up, cannot fit the flag table.
        if (binaryStringLength > 11) {
            return "102";
        }

        // Only supported flag bits are accumulated; any other set bit makes the result differ
        for (int idx = 0; idx < binaryStringLength; idx++) {
            if (validFlags[idx]) {
                ans += binaryString.charAt(idx) == '1' ? Math.pow(2, idx) : 0;
                boolFlagStates[idx] = binaryString.charAt(idx) == '1';
            }
        }
        if (ans != bits) {
            return "102";
        }
        this.cameraConnector.resultTypeFlags = ans;
        for (int idx = 0; idx < 11; idx++) {
            if (validFlags[idx]) {
                this.cameraConnector.resultFlags[idx] = boolFlagStates[idx];
            }
        }
        return "0";
    }

    /**
     * Returns "101" for an unknown command type, an unknown name or a SET on a read-only
     * parameter, and "501" for the listed asynchronous names or a parameter whose only default is
     * -501. It returns "61" for a device-name SET, "57" for a result-type SET and "0" otherwise.
     * An empty type counts as OTHER.
     */
    private String validateCommand(String commandType, String commandName) {
        switch (commandType) {
            case "":
                accessType = AccessMode.OTHER;
                break;
            case "GET":
                accessType = AccessMode.GET;
                break;
            case "SET":
                accessType = AccessMode.SET;
                break;
            default:
                accessType = null;
                return "101";
        }
        ArrayList<String> asyncParams = new ArrayList<>();
        asyncParams.add("BATTERY.CHARGE");
        asyncParams.add("LIVEIMG.MODE");
        asyncParams.add("LIVEIMG.SEND");
        if (asyncParams.contains(commandName)) {
            return "501";
        }
        // The device-name check runs before findSetting, so a device-name SET gets "61" even
        // though the lookup is skipped.
        if (accessType == AccessMode.SET && commandName.equals(ParamId.DEVICE_NAME.getName())) {
            return "61";
        }
        ParameterController result = findSetting(commandName);
        if (result == null) {
            return "101";
        }
        if (result.param.getDefaultValues() != null && result.param.getDefaultValues().length == 1 &&
                result.param.getDefaultValues()[0] == -501) {
            return "501";
        }
        if (accessType == AccessMode.SET && !result.param.isWritable()) {
            return "101";
        }
        if (accessType == AccessMode.SET && commandName.equals(ParamId.DATA_RESULT_TYPE.getName())) {
            return "57";
        }
        return "0";
    }

    private int[] parseIntArgs(String[] args) {
        int[] parsedArgs = new int[args.length];
        for (int idx = 0; idx < args.length; idx++) {
            // ON and OFF, in any letter case, become 1 and 0. Any other token goes to
            // Integer.parseInt, whose NumberFormatException handleCommand turns into "102".
            switch (args[idx].toUpperCase()) {
                case "ON":
                    parsedArgs[idx] = 1;
                    break;
                case "OFF":
                    parsedArgs[idx] = 0;
                    break;
                default:
                    parsedArgs[idx] = Integer.parseInt(args[idx]);
            }
        }

        return parsedArgs;
    }

    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            // Mode 0 is Context.MODE_PRIVATE. The instance is cached, so later calls ignore the
            // context they are given.
            preferences = context.getSharedPreferences(prefsName, 0);
        }
        return preferences;
    }

    ParameterController findSetting(String name) {
        for (ParameterController setting: settings) {
            if (name.equals(setting.param.getName())) {
                return setting;
            }
        }
        return null;
    }

    public String handleCommand(String commandType, String commandName, String[] commandArgs) {
        String validateResult = validateCommand(commandType, commandName);
        // Only these two codes end validation early; "61", "57" and "0" go on to the checks below.
        if ("501".equals(validateResult) || "101".equals(validateResult)) {
            return validateResult;
        }
        int numArgs = commandArgs != null ? commandArgs.length : 0;
        // A SET with no arguments fails here, before any special case, so every path below may
        // read args[0] on a SET.
        if (accessType == AccessMode.SET && numArgs == 0) {
            return "102";
        }
        if (("61").equals(validateResult)) {
            // The name must be one double-quoted token. For example, "\"Scanner\"" has length 9
            // and stores Scanner. A lone quote mark has length 1 and is rejected.
            if (numArgs == 1 && commandArgs[0].length() > 1
                    && commandArgs[0].startsWith("\"")
                    && commandArgs[0].endsWith("\"")) {
                deviceName = commandArgs[0].substring(1, commandArgs[0].length() - 1);
                return "";
            }
            return "102";
        }
        int[] args;
        try {
            args = (commandArgs == null || commandArgs.length <= 0) ? null :
                    parseIntArgs(commandArgs);
        } catch (NumberFormatException ignored) {
            return "102";
        }
        numArgs = (args != null) ? args.length : 0;
        ParameterController setting;
        // Special case for DATA_RESULT_TYPE, which is stored as flag bits on the camera connector
        if (("57").equals(validateResult)) {
            if (numArgs == 1) {
                // Exactly one argument is allowed. On success the accepted mask is also mirrored
                // into the setting's values, so a later GET reports it.
                String result = applyFlagBits(args[0]);
                if ("0".equals(result)) {
                    setting = findSetting(commandName);
                    setting.values = new int[] {cameraConnector.resultTypeFlags};
                    return "";
                }
                return result;
            }
            return "102";
        } else {
            setting = findSetting(commandName);
        }
        // SET C11.CHKCHAR, MSI.CHKCHAR, C11.CHKCHAR-TYPE and MSI.CHKCHAR-TYPE
        if (accessType == AccessMode.SET) {
            // Each check-character setting is sent together with the current value of its partner:
            // C11_CHKCHAR with CHKCHAR_CHAR_FLAGS, and MSI_CHKCHAR with CHKCHAR_CODE_FLAGS. For
            // example, SET C11.CHKCHAR 1 while the partner holds 2 passes {1, 2}, with numArgs
            // still 1.
            int[] chkcharArgs = null;
            if (commandName.equals(ParamId.C11_CHKCHAR.getName())) {
                ParameterController c11TypeSetting = findSetting(ParamId.CHKCHAR_CHAR_FLAGS.getName());
                chkcharArgs = new int[] {args[0], c11TypeSetting.values[0]};
                return setting.processCommand(accessType, chkcharArgs, numArgs);
            }
            // SET MSI_CHKCHAR
            if (commandName.equals(ParamId.MSI_CHKCHAR.getName())) {
                ParameterController msiTypeSetting = findSetting(ParamId.CHKCHAR_CODE_FLAGS.getName());
                chkcharArgs = new int[] {args[0], msiTypeSetting.values[0]};
                return setting.processCommand(accessType, chkcharArgs, numArgs);
            }
            // SET C11.CHKCHAR-TYPE, MSI.CHKCHAR-TYPE
            if (commandName.equals(ParamId.CHKCHAR_CHAR_FLAGS.getName())) {
                ParameterController c11Setting = findSetting(ParamId.C11_CHKCHAR.getName());
                chkcharArgs = new int[] {args[0], c11Setting.values[0]};
                return setting.processCommand(accessType, chkcharArgs, numArgs);
            }
            if (commandName.equals(ParamId.CHKCHAR_CODE_FLAGS.getName())) {
                ParameterController msiSetting = findSetting(ParamId.MSI_CHKCHAR.getName());
                chkcharArgs = new int[] {args[0], msiSetting.values[0]};
                return setting.processCommand(accessType, chkcharArgs, numArgs);
            }
        }
        // Every other command, including GET, passes its parsed arguments unchanged; args is null
        // when there are none.
        return setting.processCommand(accessType, args, numArgs);
    }

    void loadSettings(Context context) {
        preferences = getPreferences(context);
        for (ParameterController setting: settings) {
            if (setting.param.isPersistent()) {
                setting.loadPreferences(preferences);
            }
        }
    }

    /**
     * A global clear empties the whole preferences file. Otherwise it removes only the persistent
     * settings that are active on disable.
     */
    void clearSettings(Context context, boolean global) {
        preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (global) {
            editor = editor.clear();
        } else {
            for (ParameterController setting: settings) {
                if (setting.param.isPersistent() && setting.param.isActiveOnDisable()) {
                    editor.remove(setting.param.getName());
                    // the multicode limits are saved as one "<key>_<type>" entry per type
                    if (setting.param == ParamId.MULTICODE_MAX_NUMBER_OF_CODES) {
                        // Removes keys "<name>_0" to "<name>_5", the six per-type entries.
                        for (int i = 0; i <= 5; i++) {
                            editor.remove(setting.param.getName() + "_" + i);
                        }
                    }
                }
            }
        }
        // apply writes the changes to disk in the background, so the method returns before they
        // are saved.
        editor.apply();
    }

    public void applyActiveCodes(boolean enable) {
        // The fixed code and subcode calls run first, so each parameter's default values are
        // applied after them.
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveSubcodes(4, 5);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);

        for (ParameterController setting: settings) {
            if ((enable && setting.param.isActiveOnEnable()) || (!enable && setting.param.isActiveOnDisable())) {
                setting.processCommand(AccessMode.SET, setting.param.getDefaultValues(), -1);
            }
        }
    }

    void storeSettings(Context context) {
        preferences = getPreferences(context);
        for (ParameterController setting: settings) {
            if (setting.param.isPersistent()) {
                setting.savePreferences(preferences);
            }
        }
    }
}
