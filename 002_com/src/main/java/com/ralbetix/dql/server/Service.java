package com.ralbetix.dql.server;

import com.quatafen.dm.Table;
import com.quatafen.dm.query.metadata.Visibility;

import java.util.ArrayList;

/**
 * DQL服务接口 完成：登陆认证、json格式表结构、随机词生成和查询
 *
 */
public abstract class Service {
    /**
     * 返回服务名称，以便在配置文件中引用
     * 
     * @return the service name, maybe is "ralbetix-dst" or else.
     */
    public abstract String getServiceName();
    
    /**
     * 获取用户级别
     * @param userName 用户名
     * @return
     */
    public abstract Visibility getVisibility(String userName);

    /**
     * 判断用户是否存在
     * 
     * @param userName
     *            用户名
     * @return true 存在，否则false
     */
    public abstract boolean isUserExist(String userName);

    /**
     * 验证用户名和密码
     * 
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @return true 用户名、密码正确，否则false
     */
    public abstract boolean check(String userName, String password);

    
    /**
     * 返回对象数组，格式为[HashSet, String[].class, HashMap.class] 1.
     * java.util.HashSet中为数据库中的Schema, AdhocTables 2. Class数组String[],
     * 2.1 [0]数据库中的表 2.2 [1]数据库中的视图 2.3 [2]SESSION中的表
     * 
     * 第2,3项所有key都需要大写，方便后续钻链接
     * 
     * @param userName
     *            用户名
     * @param type
     * @return Object
     */
    public abstract Object search(String userName, String type);
    
    /**
     * 返回专用DQL字段顺序：metaSn 2 oid 1
     * @param userName
     * @param name
     * @return 
     */
    public abstract String getDQLFieldsAttr(String userName, String name);

    /**
     * 获得"表 JSON格式"的元数据
     * 
     * @param userName
     *            用户名
     * @return String
     */
    public abstract String getMetaDataJSON(String userName)throws Exception;
    
    /**
     * 获取随机词字段及其内容
     * 格式为 ArrayList
     * <p>
     * 0 field1, 1 table1_1:table1_2, 2 "content1", <br>
     * 3 field2, 4 table2_1:table2_2, 5 "content2",<br>
     * 6 field3, 7 table3_1:table3_2, 8 "content3",<br>
     * ............。。。。。。。。。。。。。<br>
     * n-3 fieldm, n-2 tablem_1:tablem_2, n-1 "contentm"<br>
     *
     * @return  header
     */
    public abstract ArrayList searchListWords();
    
    /**
     * 获取存储过程列表，返回格式为表格
     * @param userName 用户名
     * @param pattern 存储过程名称
     * @return
     */
    public abstract Table listMetaData(String userName, String pattern);

    /**
     * 返回表元信息
     * @param connection
     * @param name
     * @return
     */
    public abstract Table getTables(Object connection, String name);

    /**
     * 返回表字段元信息
     * @param connection
     * @param name
     * @return
     */
    public abstract Table getColumns(Object connection, String name);

    /**
     * 返回表主键
     * @param connection
     * @param name
     * @return
     */
    public abstract Table getPrimaryKeys(Object connection, String name);

    /**
     * 返回外键
     * @param connection
     * @param name
     * @return
     */
    public abstract Table getExportedKeys(Object connection, String name);

    /**
     * 返回子表外键列表
     * @param connection
     * @param name
     * @return
     */
    public abstract Table getImportedKeys(Object connection, String name);

    
    /**
     * 停止接受词语频率写入服务
     */
    public abstract void stopFrequenceWriter();
}
