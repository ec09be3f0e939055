package openlight.co.camera.managers.controls;

/**
 * Base of the on-screen control overlays (alert view, status bar, timer, burst view, primary
 * control, confirm popup): the lifecycle that each of them follows.
 */
public abstract class ControlManager {

    /**
     * Attaches the control to its host view and registers its listeners.
     */
    public abstract void addViewToFragment();

    /**
     * Looks up the child views of the control.
     */
    public abstract void initChildView();

    /**
     * Detaches the control from its host view.
     */
    public abstract void removeModeSelection();

    /**
     * Tears the control down.
     */
    public abstract void closeAll();

    /**
     * Shows (VISIBLE) or hides (GONE) the control.
     */
    public abstract void setVisibility(boolean isVisible);
}
