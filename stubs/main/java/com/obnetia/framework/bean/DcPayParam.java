package com.obnetia.framework.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's order bean: holds the order that the game asks to pay.
 */
public class DcPayParam {
    private String cpBill = "";
    private String productId = "";
    private String productName = "";
    private String productDesc = "";
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    private int roleLevel;
    private float price;
    private String extension = "";

    public void setCpBill(String cpBill) {
        this.cpBill = cpBill;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    /** Price in yuan. */
    public void setPrice(float price) {
        this.price = price;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The order as the SDK hands it to the plugin core. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cp_bill", cpBill).put("product_id", productId).put("product_name", productName)
                    .put("product_desc", productDesc).put("server_id", serverId)
                    .put("server_name", serverName).put("role_id", roleId).put("role_name", roleName)
                    .put("role_level", roleLevel).put("price", (double) price).put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
