package com.brisato.lib;

/**
 * What the push list says about the controller support of a package.
 */
public class ControllerInfo {
    public final String packageName;
    public final String description;

    public ControllerInfo(String packageName, String description) {
        this.packageName = packageName;
        this.description = description;
    }
}
