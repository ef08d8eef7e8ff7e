/*
 * Plain public-field holder for a response carrying an error code, a message, and named groups of
 * per-item usage records with totalUse.
 */
package mobi.melvevo.hidevpn.database;

import java.util.ArrayList;

public class TrafficObject {

    public int error;

    public String message;

    public static class TrafficDetail {

        public String uuid;

        public int id;

        public int isvip;

        public long totalUse;

    }

    public static class TrafficData {

        public String name;

        public ArrayList<TrafficDetail> data;

    }

    public ArrayList<TrafficData> data;

}
