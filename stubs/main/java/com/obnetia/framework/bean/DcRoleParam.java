package com.obnetia.framework.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's role bean: holds the role that the game reports.
 */
public class DcRoleParam {
    private String roleId = "";
    private String roleName = "";
    private int roleLevel;
    private String serverId = "";
    private String serverName = "";
    private String roleCreateTime = "";
    private String roleLevelTime = "";

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleLevelTime(String roleLevelTime) {
        this.roleLevelTime = roleLevelTime;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("roleId", roleId).put("roleName", roleName).put("roleLevel", roleLevel)
                    .put("serverId", serverId).put("serverName", serverName)
                    .put("roleCreateTime", roleCreateTime).put("roleLevelTime", roleLevelTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
