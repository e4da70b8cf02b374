/*
 * Holds one RSS element as parallel lists: attribute names with their values, and child element
 * names with their values. The lookup methods find a name's first index in the names list and
 * return the value at the same index, and getElementInDate parses such a value with ISO8601Parser.
 */
package com.quanovo.libv2.model;

import com.quanovo.libv2.util.ISO8601Parser;

import java.util.ArrayList;
import java.util.Date;

public class RSSElementModel {
	private ArrayList<String> attributeNames;
	private ArrayList<String> attributeValues;

	private ArrayList<String> elementNames;
	private ArrayList<String> elementValues;

	public ArrayList<String> getAttributeNames() {
		return attributeNames;
	}
	public void setAttributeNames(ArrayList<String> attributeNames) {
		this.attributeNames = attributeNames;
	}
	public ArrayList<String> getAttributeValues() {
		return attributeValues;
	}
	public void setAttributeValues(ArrayList<String> attributeValues) {
		this.attributeValues = attributeValues;
	}
	public ArrayList<String> getElementNames() {
		return elementNames;
	}
	public void setElementNames(ArrayList<String> elementNames) {
		this.elementNames = elementNames;
	}
	public ArrayList<String> getElementValues() {
		return elementValues;
	}
	public void setElementValues(ArrayList<String> elementValues) {
		this.elementValues = elementValues;
	}

	/**
	 * Returns null when either list is unset, the name is absent, or the values list is too short
	 * for the index; with duplicate names only the first match is used.
	 */
	public String getAttributeValue(String name) {
		String ret = null;
		if(attributeNames != null && attributeValues != null) {
			int index = attributeNames.indexOf(name);
			if(index >= 0 && index < attributeValues.size()) {
				ret = attributeValues.get(index);
			}
		}
		return ret;
	}

	public String getElementValue(String name) {
		String ret = null;
		if(elementNames != null && elementValues != null) {
			int index = elementNames.indexOf(name);
			if(index >= 0 && index < elementValues.size()) {
				ret = elementValues.get(index);
			}
		}
		return ret;
	}

	/**
	 * Null when the element is missing; otherwise the result is whatever ISO8601Parser.parse
	 * returns for the text.
	 */
	public Date getElementInDate(String name) {
		String dateString = getElementValue(name);
		if(dateString == null) {
			return null;
		} else {
			return ISO8601Parser.parse(dateString);
		}
	}

}
