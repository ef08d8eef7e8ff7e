package mobi.melvevo.hidevpn.database;

/**
 * Where a country sits on the world map: x and y on an 800 x 400 map, and which of the map
 * pictures (background_wm_1..4) shows it.
 */
public class VirtualLocation {

    private int x;
    private int y;
    private int mapindex;

    public VirtualLocation(int x, int y, int mapindex) {
        this.x = x;
        this.y = y;
        this.mapindex = mapindex;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMapindex() {
        return mapindex;
    }
}
