/*
 * Wraps a JSON array of permission entries in a public field.
 */
package app.permission;

import org.json.JSONArray;

public class PermissionList {
    public JSONArray permissions;
    public PermissionList(JSONArray permissions) {
        this.permissions = permissions;
    }
}
