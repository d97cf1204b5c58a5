package com.brisato.lib.controller;

/**
 * Thrown when the controller service cannot be reached.
 */
public class ControllerServiceException extends Exception {

    public ControllerServiceException(String message) {
        super(message);
    }
}
