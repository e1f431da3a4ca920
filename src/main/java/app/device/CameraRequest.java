/*
 * Permission handler bound to the camera by passing PermissionType.Camera to its parent.
 */
package app.device;

public final class CameraRequest extends PermissionHandlerImpl {
    public CameraRequest() {
        super(PermissionType.Camera);
    }
}
