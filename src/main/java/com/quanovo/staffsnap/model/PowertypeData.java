/*
 * Content record that adds only a name. toString returns just the name, which is null until set,
 * while toVerboseString appends the name to the inherited content fields.
 */
package com.quanovo.staffsnap.model;

public class PowertypeData extends ContentData {
	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public String toVerboseString() {
		return "PowertypeData [id=" + id + ", type="
				+ type + ", content=" + content + ", title=" + title
				+ ", brands=" + brands
				+ ", images=" + images + ", links=" + links + ", shops="
				+ shops + ", public_at=" + public_at + ", created_at="
				+ created_at + ", like=" + like + ", liked=" + liked
				+ ", properties=" + properties
				+ ", name=" + name + "]";
	}
}
