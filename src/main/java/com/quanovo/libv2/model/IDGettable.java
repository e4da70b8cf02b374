/*
 * Contract for objects that expose a string identifier through getId.
 */
package com.quanovo.libv2.model;

/**
 * ID を持つデータ
 */
public interface IDGettable {
	public String getId();
}
