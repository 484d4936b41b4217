package com.quatafen.dm.query.dql;

/**
 * 普通表达式
 *
 */
public class NormalNode extends INode {
	private Token token;
	/**
	 * 构造函数
	 * @param token
	 */
	public NormalNode(Token token){
		this.token = token;
	}
	/**
	 * 判断表达式是否相等
	 * @param node
	 * @return
	 */
	@Override
	public boolean isEquals(INode node){
		// Only another NormalNode can match; any other node type is unequal, even with the same
		// text.
		if(node instanceof NormalNode){
			NormalNode normalNode = (NormalNode)node;
			return normalNode.token.equals(this.token);
		}else{
			return false;
		}
	}
	/**
	 * 判断id是否相等
	 * @param id
	 * @return
	 */
	public boolean isEquals(String id){
		return this.token.equals(id);
	}
	/**
	 * 获取词法单元
	 * @return
	 */
	public Token getToken(){
		return this.token;
	}
	/**
	 * 转为表达式
	 * @param out
	 */
	@Override
	public void toExpression(StringBuffer out){
		this.token.toExpression(out);
	}
	/**
	 * 转为最终执行的表达式
	 * @param out
	 */
	@Override
	public  void toFinalExpression(StringBuffer out){
		// The final form is the same as the toExpression output; this node does not rewrite its
		// token.
		this.token.toExpression(out);
	}
}
