/*
 * Pairs the compiled bytecode of a class with its fully qualified name; CompilerTest gets one from
 * SplxCompiler.compileSplxFile and passes it to SplxCompiler.run.
 */
package com.quatafen.compile;

class ClassInfo {
	private byte[] bytecode;
	private String fullClassName;

	public ClassInfo(byte[] bytecode, String fullClassName) {
		this.bytecode = bytecode;
		this.fullClassName = fullClassName;
	}

	public byte[] getBytecode() {
		return bytecode;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public void setBytecode(byte[] bytecode) {
		this.bytecode = bytecode;
	}

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}
}
