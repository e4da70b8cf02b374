// Stand-in for com.facebook.model.GraphObject of the Facebook SDK 3 (not served by Maven Central):
// the callers use it as a type only.
package com.facebook.model;

public interface GraphObject {
}
