// Stand-in for the host's AppLogInfo: one entry of the application log.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;
    private String modifyContentTag;

    public Long getUserID() { return userID; }

    public void setUserID(Long userID) { this.userID = userID; }

    public String getBizAppID() { return bizAppID; }

    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }

    public String getBizObjID() { return bizObjID; }

    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }

    public Long getOrgID() { return orgID; }

    public void setOrgID(Long orgID) { this.orgID = orgID; }

    public Date getOpTime() { return opTime; }

    public void setOpTime(Date opTime) { this.opTime = opTime; }

    public void setClientType(String clientType) { this.clientType = clientType; }

    public void setClientIP(String clientIP) { this.clientIP = clientIP; }

    public String getOpName() { return opName; }

    public void setOpName(String opName) { this.opName = opName; }

    public String getOpDescription() { return opDescription; }

    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }

    public void setModifyContentTag(String modifyContentTag) { this.modifyContentTag = modifyContentTag; }

    @Override
    public String toString() {
        return opName + ": " + opDescription + " (user " + userID + ", org " + orgID + ", app " + bizAppID + ", entity "
                + bizObjID + ", client " + clientType + ", ip " + clientIP + ", time " + standin.Values.format(opTime) + ")";
    }
}
