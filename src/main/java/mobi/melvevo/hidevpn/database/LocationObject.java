package mobi.melvevo.hidevpn.database;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server list answer (list.htm), parsed by Gson:
 * {error, message, data:[{name, data:[{countryShort, countryLong}]}]}.
 */
public class LocationObject {

    private int error;
    private String message;
    private ArrayList<LocationData> data;

    public static class LocationData {

        private String name;
        private ArrayList<LocationDetail> data;

        public ArrayList<LocationDetail> getData() {
            return data;
        }
    }

    /**
     * One server location; countryShort is the key of VPNApplication's map (US, UK, ...).
     */
    public static class LocationDetail implements Serializable {

        private String countryShort;
        private String countryLong;

        public String getCountryShort() {
            return countryShort;
        }

        public String getCountryLong() {
            return countryLong;
        }
    }

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<LocationData> getData() {
        return data;
    }
}
