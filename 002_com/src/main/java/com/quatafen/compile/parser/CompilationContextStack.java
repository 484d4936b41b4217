/*
 * Keeps a stack of per-function compilation contexts while Java code is being generated. Each
 * context holds its own variable map, its parent's variable map, the list of variables assigned
 * inside it, and whether its function uses # parameters. The public push links the new context to
 * the current top as its parent before pushing it, so the contexts form a chain from innermost
 * outward. Each push should be paired with a pop, and pop on an empty stack throws
 * IllegalStateException. searchVar looks from the most recently pushed context down, so an inner
 * variable hides an outer one with the same name.
 */
package com.quatafen.compile.parser;

import com.quatafen.compile.VarItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * 表示生成java类时方法内的上下文对象
 *
 */
public class CompilationContextStack {
	/**
	 * ArrayDeque is used as a stack: push, pop and peek all act at the head, so the head is the
	 * innermost context and iteration runs from innermost to outermost.
	 */
	private Deque<MethodCompilationInfo> stack = new ArrayDeque<MethodCompilationInfo>();

	/**
	 * 编译单元的上下文对象
	 * 
	 */
	public static class MethodCompilationInfo {
		/**
		 * Set through setParentInfo rather than the constructor; it stays null for the bottom
		 * context, because peek returns null on an empty stack.
		 */
		private MethodCompilationInfo parentInfo;
		private HashMap<String, VarItem> vars;
		private HashMap<String, VarItem> parentVars;
		private List<VarItem> assignVars;
		private boolean isDFX;

		public MethodCompilationInfo(HashMap<String, VarItem> vars, HashMap<String, VarItem> parentVars,
				List<VarItem> assignVars, boolean isDFX) {
			super();
			this.vars = vars;
			this.parentVars = parentVars;
			this.assignVars = assignVars;
			this.isDFX = isDFX;
		}

		/**
		 * 得到单元内的变量
		 * 
		 * @return
		 */
		public HashMap<String, VarItem> getVars() {
			return vars;
		}

		/**
		 * 设置单元内的变量
		 * 
		 * @param vars
		 */
		public void setVars(HashMap<String, VarItem> vars) {
			this.vars = vars;
		}

		/**
		 * 判断变量是否存在
		 * 
		 * @param varName
		 * @return
		 */
		public boolean hasVar(String varName) {
			// Looks only at this context's own map; parentVars and the parent chain are not
			// consulted.
			return vars.containsKey(varName);
		}

		/**
		 * 得到单元的父级变量
		 * 
		 * @return
		 */
		public HashMap<String, VarItem> getParentVars() {
			return parentVars;
		}

		/**
		 * 设置单元的父级变量
		 * 
		 * @param parentVars
		 */
		public void setParentVars(HashMap<String, VarItem> parentVars) {
			this.parentVars = parentVars;
		}

		/**
		 * 得到父级编译单元的信息对象
		 * 
		 * @return
		 */
		public MethodCompilationInfo getParentInfo() {
			return parentInfo;
		}

		/**
		 * 设置父级编译单元的信息对象
		 * 
		 * @param parentInfo
		 */
		public void setParentInfo(MethodCompilationInfo parentInfo) {
			this.parentInfo = parentInfo;
		}

		/**
		 * 得到在单元内赋值的变量列表
		 * 
		 * @return
		 */
		public List<VarItem> getAssignVars() {
			return assignVars;
		}

		/**
		 * 判断编译单元所属函数是否使用#参数
		 * 
		 * @return
		 */
		public boolean isDFX() {
			return isDFX;
		}

		/**
		 * 设置编译单元所属函数是否使用#参数
		 * 
		 * @param isDFX
		 */
		public void setDFX(boolean isDFX) {
			this.isDFX = isDFX;
		}

	}

	/**
	 * 压栈方法函数编译信息
	 * 
	 * @param vars
	 *            内部变量
	 * @param parentVars
	 *            父级变量
	 * @param assignVars
	 *            在方法内赋值的变量
	 * @param isDFX
	 *            是否使用了#参数
	 */
	public void push(HashMap<String, VarItem> vars, HashMap<String, VarItem> parentVars, List<VarItem> assignVars,
			boolean isDFX) {
		MethodCompilationInfo info = new MethodCompilationInfo(vars, parentVars, assignVars, isDFX);
		// Must run before the push, while peek still returns the enclosing context; on an empty
		// stack it gives null, so the first context has no parent.
		info.setParentInfo(peek());
		push(info);
	}

	/**
	 * 压栈方法函数编译上下文对象
	 * 
	 * @param info
	 */
	private void push(MethodCompilationInfo info) {
		stack.push(info);
	}

	/**
	 * 出栈方法函数编译上下文对象
	 * 
	 * @return
	 */
	public MethodCompilationInfo pop() {
		// ArrayDeque.pop would throw NoSuchElementException here; the explicit check raises
		// IllegalStateException instead.
		if (stack.isEmpty()) {
			throw new IllegalStateException("栈为空，无法弹出方法上下文");
		}
		return stack.pop();
	}

	/**
	 * 得到第一个编译单元上下文对象
	 * 
	 * @return
	 */
	public MethodCompilationInfo peekFirst() {
		// For an ArrayDeque used as a stack, peekFirst returns the same head element as peek,
		// which is the most recently pushed context, not the earliest one.
		return stack.peekFirst();
	}

	/**
	 * 返回栈顶编译单元上下文，如果栈为空，则返回空
	 * 
	 * @return
	 */
	public MethodCompilationInfo peek() {
		return stack.peek();
	}

	/**
	 * 得到当前栈的长度
	 * 
	 * @return
	 */
	public int size() {
		return stack.size();
	}

	/**
	 * 查找变量
	 * 
	 * @param varName
	 * @return
	 */
	public VarItem searchVar(String varName) {
		// Walks from innermost to outermost and consults only each context's vars, not parentVars.
		// For example, if the outer context has x and the inner one also has x, the inner VarItem
		// is returned. When no context has the name, the method returns null.
		for (MethodCompilationInfo info : stack) {
			if(info.getVars().containsKey(varName)) {
				return info.getVars().get(varName); 
			}
		}
		return null;
	}

}
