package com.brisato.lib.controller;

import android.content.Context;

/**
 * Gives an activity its controller service.
 */
public class Controller {

    /**
     * A new service with the settings of nibirusdk.config and, as listeners, each listener
     * interface that the context implements.
     */
    public static ControllerService getControllerService(Context context) {
        return new ControllerServiceImpl(true, true, context);
    }
}
