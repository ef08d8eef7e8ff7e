/*
 * Holds one referral record as a serializable bean: email, device name, scode, index, invite time
 * and isvip, with no logic beyond getters and setters.
 */
package mobi.melvevo.hidevpn.database.referer;

import java.io.Serializable;

public class RefererDetail implements Serializable {
    /**
     * A new instance has null strings and zero numbers until the setters run; no field is checked
     * or derived from another.
     */
    private String email;
    private String devicename;
    private String scode;
    private int index;
    private long inviteTime;
    /**
     * Stored as an int rather than a boolean, so any value can be set and nothing here limits it
     * to 0 or 1.
     */
    private int isvip;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getInviteTime() {
        return inviteTime;
    }

    public void setInviteTime(long inviteTime) {
        this.inviteTime = inviteTime;
    }

    public int getIsvip() {
        return isvip;
    }

    public void setIsvip(int isvip) {
        this.isvip = isvip;
    }
}
