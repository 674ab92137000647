/*
 * Holds the title and message of one permission page and the permission its button requests.
 */
package comm.smrtscreen.onoff;

public class PermissionModel {
    String title, message;
    Permission permission;

    public PermissionModel(String title, String message, Permission permission) {
        this.title = title;
        this.message = message;
        this.permission = permission;
    }
}
