// Stand-in for the missing calculation engine: objects that make deep copies.
package com.quatafen.common;

public interface ICloneable {
	Object deepClone();
}
