/*
 * Holds one user's account state as a serializable bean: ids, VIP and blacklist flags, usage and
 * free-traffic counters, expiry as both a timestamp and a string, referral codes and video-view
 * timing. Every member is a plain getter or setter with no checks or side effects, so the values
 * stay consistent only if the code filling the object keeps them so.
 */
package mobi.melvevo.hidevpn.database.user;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing or
 * retyping a field changes it, and copies serialized before the change will then fail to
 * deserialize.
 */
public class UserDetail implements Serializable {
    private int id;
    private String uuid;
    private int isvip;
    private long totalUse;
    /**
     * expireTime and expireDate are separate fields; setting one never updates the other, so a
     * caller that changes the expiry must set both to keep them in step.
     */
    private long expireTime;
    /**
     * Holds whatever value is set on it; it is not read from the clock, so it keeps its value
     * until it is set again.
     */
    private long currentTime;
    private String notifykeys;
    private String expireDate;
    private long totalFreeTraffic;
    private String devicename;
    private String scode;
    private String sreferer;

    private long lastViewVideoTime;
    private long nextViewVideoTime;
    /**
     * Kept as an int like isvip, so the setter accepts any number and not just 0 or 1.
     */
    private int isblack;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getIsvip() {
        return isvip;
    }

    public void setIsvip(int isvip) {
        this.isvip = isvip;
    }

    public long getTotalUse() {
        return totalUse;
    }

    public void setTotalUse(long totalUse) {
        this.totalUse = totalUse;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public String getNotifykeys() {
        return notifykeys;
    }

    public void setNotifykeys(String notifykeys) {
        this.notifykeys = notifykeys;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public long getTotalFreeTraffic() {
        return totalFreeTraffic;
    }

    public void setTotalFreeTraffic(long totalFreeTraffic) {
        this.totalFreeTraffic = totalFreeTraffic;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getScode() {
        return scode;
    }

    public void setScode(String scode) {
        this.scode = scode;
    }

    public String getSreferer() {
        return sreferer;
    }

    public void setSreferer(String sreferer) {
        this.sreferer = sreferer;
    }

    public long getLastViewVideoTime() {
        return lastViewVideoTime;
    }

    public void setLastViewVideoTime(long lastViewVideoTime) {
        this.lastViewVideoTime = lastViewVideoTime;
    }

    public long getNextViewVideoTime() {
        return nextViewVideoTime;
    }

    public void setNextViewVideoTime(long nextViewVideoTime) {
        this.nextViewVideoTime = nextViewVideoTime;
    }

    public int getVideoview() {
        return videoview;
    }

    public void setVideoview(int videoview) {
        this.videoview = videoview;
    }

    /**
     * Declared after its accessors, which Java allows; like the other fields it starts at 0 until
     * setVideoview is called.
     */
    private int videoview;

    public int getIsblack() {
        return isblack;
    }

    public void setIsblack(int isblack) {
        this.isblack = isblack;
    }
}
