/*
 * Gson fills these fields by name, so each field name must match a key in the answer. A missing
 * key leaves its field null, or 0 for error. No setters exist, and getData returns the parsed
 * lists themselves.
 */
package mobi.melvevo.hidevpn.database;

import java.util.ArrayList;

/**
 * The profile answer (get.htm), parsed by Gson:
 * {error, message, data:[{name, data:[{countryShort, countryLong, openVpnConfigDataBase64}]}]}.
 */
public class VPNObject {

    private int error;
    private String message;
    private ArrayList<VPNData> data;

    public static class VPNData {

        private String name;
        /**
         * Profiles sit one level down, so callers reach them through getData().get(i).getData().
         */
        private ArrayList<VPNDetail> data;

        public ArrayList<VPNDetail> getData() {
            return data;
        }
    }

    /**
     * openVpnConfigDataBase64 is the OpenVPN config text encrypted with AESCrypt.
     */
    public static class VPNDetail {

        private String countryShort;
        private String countryLong;
        /**
         * Still encrypted as received; it has to go through AESCrypt.decrypt before it can be used
         * as config text.
         */
        private String openVpnConfigDataBase64;

        public String getCountryShort() {
            return countryShort;
        }

        public String getCountryLong() {
            return countryLong;
        }

        public String getOpenVpnConfigDataBase64() {
            return openVpnConfigDataBase64;
        }
    }

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<VPNData> getData() {
        return data;
    }
}
