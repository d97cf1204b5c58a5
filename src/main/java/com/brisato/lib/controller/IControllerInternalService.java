package com.brisato.lib.controller;

/**
 * The controller service with the settings that only the SDK's own screens change.
 */
public interface IControllerInternalService extends ControllerService {

    void setStickListener(OnStickListener listener);

    void enableManageFullScreenMode(boolean enable);

    /**
     * Whether the L2 and R2 trigger axes are also reported as the keys BUTTON_L2 and BUTTON_R2.
     */
    void setEnableL2R2(boolean enable);

    void setEnablePush(boolean enable);

    void setEnableTouchGame(boolean enable);
}
