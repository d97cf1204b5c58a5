package com.brisato.lib.utils;

import java.io.File;

/**
 * A package unit as PushManager hands it out.
 */
public class PkgUnit extends PackageUnit {

	PkgUnit(File folder) {
		super(folder);
	}
}
