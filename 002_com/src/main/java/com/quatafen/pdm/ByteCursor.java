/*
 * Holds a byte buffer together with a public position index into it.
 */
package com.quatafen.pdm;

class ByteCursor
{
	public byte[] buffer;
	public int index;
	
	public ByteCursor(byte[] buffer, int index)
	{
		this.buffer = buffer;
		this.index = index;
	}

	public ByteCursor()
	{
	}
}
