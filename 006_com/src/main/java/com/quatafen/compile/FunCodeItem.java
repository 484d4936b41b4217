/*
 * Code item for a function, built either from a cell-set function description with no type, or
 * from already generated source lines with a result type. It cannot be assigned or cast: those
 * operations all throw RuntimeException. The compiling flag is only stored and read back through
 * its accessors.
 */
package com.quatafen.compile;

import com.quatafen.cellset.datamodel.PgmCellSet;

import java.util.List;

public class FunCodeItem  extends CodeItem{
	private List<String> lines;
	private PgmCellSet.FuncInfo func;
	private boolean compiling;
	/**
	 * Leaves lines null, so getLines returns null for items built this way.
	 */
	public FunCodeItem(PgmCellSet.FuncInfo func){
		super(null);
		this.func = func;
	}
	public FunCodeItem(List<String> lines, DataType type) {
		super(type);
		this.lines = lines;
	}

	public List<String> getLines() {
		return lines;
	}

	@Override
	public CodeItem makeAssign(CodeItem value) {
		throw new RuntimeException();
	}
	@Override
	public boolean isAssigned() {
		throw new RuntimeException();
	}

	public PgmCellSet.FuncInfo getFunc() {
		return func;
	}

	public void setFunc(PgmCellSet.FuncInfo func) {
		this.func = func;
	}
	public boolean isCompiling() {
		return compiling;
	}
	public void setCompiling(boolean compiling) {
		this.compiling = compiling;
	}
	@Override
	public CodeItem cast() {
		throw new RuntimeException();
	}

	@Override
	public CodeItem cast(String type) {
		throw new RuntimeException();
	}

	@Override
	public String makeAssignString(String value) {
		throw new RuntimeException();
	}

	
}
