package mobi.melvevo.hidevpn.database.reward;

/**
 * A reward: type 1 gives free megabytes (the new totalFreeTraffic and totalUse, in bytes),
 * type 2 a sale code (code, and sale, the postfix of the SKUs it unlocks, e.g. "sale20").
 * desc is the text shown to the user.
 */
public class RewardDetail {

    private int type;
    private String desc;
    private String code;
    private long totalFreeTraffic;
    private long totalUse;
    private String sale;

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getCode() {
        return code;
    }

    public long getTotalFreeTraffic() {
        return totalFreeTraffic;
    }

    public long getTotalUse() {
        return totalUse;
    }

    public String getSale() {
        return sale;
    }
}
