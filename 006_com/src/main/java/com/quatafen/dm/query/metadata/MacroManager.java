/*
 * Keeps per-user lists of macro name/value pairs in one UserMacroList and moves them to and from
 * JSON, as a stream or as a file. The file methods open buffered streams and pass them to
 * readFromJson and writeTo(OutputStream), which use JsonUtils to move the text. setJson merges
 * entries into the current list, while readFrom and readFromJson replace it. deepClone builds a
 * second manager around the list returned by UserMacroList.deepClone.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.utils.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.JSONException;

/**
 * 环境变量管理类
 *
 */
public class MacroManager implements Serializable {

	/**
	 * ID
	 */
	private static final long serialVersionUID = 726665806831315284L;
	/**
	 * 环境变量列表.
	 */
	public UserMacroList userMacroList = new UserMacroList();

	/**
	 * 从json串中读取用户环境变量并逐个设置
	 * @param jsonStr 用于初始化的json串
	 * @throws JSONException 转换异常
	 */
	public void setJson(String jsonStr) throws JSONException {
		// Entries are applied one at a time through set, so users not named in the JSON stay in
		// the list. readFromJson instead swaps in a whole new list.
		UserMacroList modifyList = new UserMacroList(jsonStr);
		for (UserMacro um : modifyList) {
			set(um);
		}
	}

	/**
	 * 增加
	 * @param user 添加的用户名
	 * @param macroList 添加的用户对应的环境变量列表
	 */
	public void add(String user, MacroList macroList) {
		userMacroList.add(user, macroList);
	}

	/**
	 * 按用户名获取用户对应的环境变量列表
	 * @param user 用户名
	 * @return 返回用户对应的环境变量列表
	 */
	public MacroList get(String user) {
		return userMacroList.get(user);
	}

	/**
	 * 添加用户和环境变列表
	 * @param um 用户和变量列表
	 */
	public void set(UserMacro um) {
		// A null entry is skipped instead of being passed on.
		if(um!=null) {
			set(um.getUser(), um.getMacroList());
		}
	}

	/**
	 * 添加用户和环境变量列表
	 * @param user 添加的用户名
	 * @param macroList 添加的用户对应的环境变量列表
	 */
	public void set(String user, MacroList macroList) {
		userMacroList.set(user, macroList);
	}

	/**
	 * 删除指定用户名
	 * @param user 需要删除的用户名
	 */
	public void remove(String user) {
		userMacroList.remove(user);
	}

	/**
	 *  深拷贝
	 *  @return 返回自身的深拷贝
	 */
	public Object deepClone()
	{
		MacroManager mm = new MacroManager();
		// The new manager is given the list returned by UserMacroList.deepClone, not this
		// manager's own list object.
		mm.userMacroList = (UserMacroList)userMacroList.deepClone();
		return mm;		
	}
	
	/**
	 * 从输入流中获取环境变量信息。
	 * @param in 输入流
	 * @throws Exception
	 */
	public void readFromJson(InputStream in)throws Exception{
		String json = JsonUtils.readJsonFromStream(in);
		// When the stream yields no valid string the current list is kept. readFrom has already
		// cleared it, so an empty file leaves an empty list.
		if(StringUtils.isValidString(json)){
			userMacroList = new UserMacroList(json);
		}
	}
	
	/**
	 * 从外部json文件中获取环境变量信息并写入到环境变量管理器中
	 * @param fileName 环境变量文件路径
	 * @throws Exception 转换异常
	 */
	public void readFrom(String fileName) throws Exception{
		// The list is emptied before reading, so after a successful read the manager holds only
		// what the file provides.
		userMacroList.clear();
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try{
			fis = new FileInputStream(fileName);
			bis = new BufferedInputStream(fis);
			readFromJson(bis);
		}finally{
			if(fis!=null){
				fis.close();
			}
			if(bis != null){
				bis.close();
			}
		}
	}

	/**
	 * 将环境变量写到输出流中
	 * @param out 环境变量输出流
	 */
	public void writeTo(OutputStream out) throws Exception{
		// The whole list becomes one JSON string through UserMacroList.toJSONString before
		// JsonUtils writes it to the stream.
		JsonUtils.writeJsonToStream(out, userMacroList.toJSONString());
	}
	
	/**
	 * 将环境变量管理器中的内容写到外部文件中.
	 * @param fileName 环境变量输出的文件路径
	 */
	public void writeTo(String fileName) throws Exception{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try{
			fos = new FileOutputStream(fileName);
			bos = new BufferedOutputStream(fos);
			// The buffered bytes are flushed here, before the finally block closes the streams.
			writeTo(bos);
			bos.flush();
		}finally{
			if(fos!=null){
				fos.close();
			}
			if(bos != null){
				bos.close();
			}
		}
	}	
	
	/**
	 * 测试类
	 * @param args
	 */
	public static void main(String[] args) {
		// 构造原始数据
		MacroManager mm = new MacroManager();
		String user1 = "userA";
		MacroList ml1 = new MacroList();
		ml1.add("国家", "中国");
		ml1.add("地区", "北京");
		mm.add(user1, ml1);

		String user2 = "userB";
		MacroList ml2 = new MacroList();
		ml2.add("IP", "88");
		mm.add(user2, ml2);

		//开始计算
		String path = "d:/work/files/macros.xml";
		try {
			// readFrom clears the list first, so the userA and userB entries built above are
			// dropped. The lookups below show only what the file holds.
			mm.readFrom(path);
			MacroList ml = mm.get("userA");
			
			if (ml != null) {
				System.out.println("userA");
				int size = ml.count();
				for (int i = 0; i < size; i++) {
					System.out.println("name:" + ml.getName(i) + ";value:" + ml.getValue(i));
				}
			}
			
			ml = mm.get("userB");
			
			if (ml != null) {
				System.out.println("userB");
				int size = ml.count();
				for (int i = 0; i < size; i++) {
					System.out.println("name:" + ml.getName(i) + ";value:" + ml.getValue(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
