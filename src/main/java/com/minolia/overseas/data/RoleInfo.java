/*
 * Holds the game's report of its role at one moment: the data type, the server, the role's id and
 * name, its level and combat value, and an extra string. The constructor fills every field and
 * only the data type has a setter, so the rest stay fixed once built; toMap lays them out under
 * their field names, and toString prints that map.
 */
package com.minolia.overseas.data;

import android.util.ArrayMap;

import java.util.Map;

/**
 * The game's role. Data types: 1 create role, 2 enter game, 3 level up, 4 exit.
 */
public class RoleInfo {
    private int dataType;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private int roleCombat;
    private String ext;

    /**
     * Takes the values in the order the fields are declared; nothing here checks the data type
     * against the four listed values.
     */
    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel, int roleCombat, String ext) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.roleCombat = roleCombat;
        this.ext = ext;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * The fields of the role report.
     */
    public Map<String, Object> toMap() {
        // An android.util.ArrayMap, so this needs the Android framework at run time, and iterating
        // it follows the keys' hashes rather than the order of the puts.
        Map<String, Object> map = new ArrayMap<>();
        map.put("dataType", dataType);
        map.put("serverId", serverId);
        map.put("serverName", serverName);
        map.put("roleId", roleId);
        map.put("roleName", roleName);
        map.put("roleLevel", roleLevel);
        map.put("roleCombat", roleCombat);
        map.put("ext", ext);
        return map;
    }

    @Override
    public String toString() {
        return "RoleInfo" + toMap();
    }
}
