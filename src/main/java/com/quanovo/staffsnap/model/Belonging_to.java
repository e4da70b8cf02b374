/*
 * Holds where a piece of content belongs: resource gives the kind of owner and name its display
 * name. toString prints both for logging.
 */
package com.quanovo.staffsnap.model;

/**
 * コンテンツの所属先 (resource は "shop" または "brand")
 */
public class Belonging_to {

	private String resource;
	private String name;

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Belonging_to [resource=" + resource + ", name=" + name + "]";
	}
}
