/*
 * Holds the metadata of one data table: its name, source, real or pseudo type, dimension type with
 * format and pattern, fields, foreign keys, primary key names and alias fields. The persisted part
 * is written and read by writeExternal/readExternal and by toJsonString/setParamsFromJson.
 * Transient state covers primary key fields, annex, master, detail and foreign key tables,
 * referencing keys, the source object and the compiled pattern. reset and resetForSearch empty
 * that state, and the package-private setters and collect methods fill it again. The collect,
 * build and resolveMcsTable methods read those relation lists, so the lists must be filled before
 * these methods are called.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.Pseudo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据表对象
 * 
 */

public class Table implements IJSONObject, ICloneable, Externalizable, ITable {
  private static final long serialVersionUID = 1L;
  /**
   * Codes stored in dimType; they are persisted as plain ints by writeExternal and under "dimType"
   * in JSON, so renumbering them changes the meaning of saved data.
   */
  public static final int DIM_DEFAULT = 0;
  public static final int DIM_Y = 1;
  public static final int DIM_M = 2;
  public static final int DIM_D = 3;
  public static final int DIM_YM = 4;
  public static final int DIM_YMD = 5;
  public static final int DIM_YMD_HMIS = 6;
  public static final int DIM_S = 7; // 季
  public static final int DIM_W = 8; // 周
  public static final int DIM_YS = 9; // 年季
  public static final int DIM_NUMBER = 10; // 数值

  public static final int DIM_WEEKS = 11;  //周(号)
  public static final int DIM_YWEEKS = 12; //年周
  public static final int DIM_SWEEKS = 13; //季周
  public static final int DIM_MWEEKS = 14; //月周
  public static final int DIM_MD = 15; //月-日(MM-dd)

  public static final int DIM_TIME = 16; //时分秒(HH:mm:ss)
  public static final int DIM_HOUR = 17; //时(HH)
  public static final int DIM_MINUTE = 18; //分(mm)
  public static final int DIM_SECOND = 19; //秒(ss)
  public static final int DIM_HM = 20; //时分

  /**
   * Values of type; reset looks up a data source only for T_REAL tables.
   */
  public static final int T_REAL = 0;
  public static final int T_PSEUDO = 1;

  /**
   * Defaults to T_PSEUDO, so reset skips the source lookup unless the type is set to T_REAL.
   */
  private int type = T_PSEUDO;
  private int dimType = DIM_DEFAULT;
  private String dimFormatExp;
  /**
   * Compiled into dimCompilePattern by reset and resetForSearch, but only when it is non-empty.
   */
  private String dimPattern;

  private String name = "";
  private String source = "";
  private FieldList fieldList = new FieldList();
  private ForeignKeyList foreignKeyList = new ForeignKeyList();
  /**
   * Persisted names that isPK matches against; unlike pkFieldList, it survives serialization and
   * deepClone.
   */
  private List<String> pkNameList = new ArrayList<String>(); // 需指定主键名的主键列表
  private boolean hasTimeKey = false;
  private boolean isSeqKey = false;
  private AliasFieldList aliasFieldList = new AliasFieldList();

  /**
   * Transient members are neither written by writeExternal nor copied by deepClone; they stay
   * empty or null until reset and the relation setup fill them.
   */
  private transient LogicMetaData logicMetaData = null;
  private transient Object sourceObject;
  private transient FieldList pkFieldList = new FieldList(); // 主键字段列表
  private transient ForeignKeyList foreignKeyRefList = new ForeignKeyList(); // 被关联的外键列表
  private transient TableList annexTableList = new TableList(); // 同维表列表
  private transient TableList masterTableList = new TableList(); // 主表列表
  private transient TableList detailTableList = new TableList(); // 被关联次表列表
  private transient TableList foreignKeyTableList = new TableList(); // 外键次表列表
  /**
   * Cached degree-1 results returned by the generic getters; they are filled only through the
   * package-private setters and emptied by reset.
   */
  private transient List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>();
  private transient List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
  private transient Pattern dimCompilePattern;
  /**
   * Set by resolveMcsTable or setMcsTable; reset clears it, but resetForSearch keeps it.
   */
  private transient Pseudo mcsTable = null; //多码表
  /**
   * Recomputed by reset for real tables: true only when the Pseudo source reports at least one
   * sorted column.
   */
  private transient boolean sorted = false; //数据源是否有序

  public Table() {
  }

  /**
   * Stores the metadata reference only; setLogicMetaData is the path that also passes it to fields
   * and foreign keys.
   */
  public Table(LogicMetaData lmd) {
    logicMetaData = lmd;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Name comparison follows the rule in LogicMetaData.equalSymbol rather than String.equals.
   */
  public boolean isEquals(String tableName) {
    return LogicMetaData.equalSymbol(this.name, tableName);
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public FieldList getFieldList() {
    return fieldList;
  }

  public void setFieldList(FieldList list) {
    this.fieldList = list;
  }

  public ForeignKeyList getForeignKeyList() {
    return foreignKeyList;
  }

  public void setForeignKeyList(ForeignKeyList list) {
    this.foreignKeyList = list;
  }

  public AliasFieldList getAliasFieldList() {
    return aliasFieldList;
  }

  public void setAliasFieldList(AliasFieldList aliasFieldList) {
    this.aliasFieldList = aliasFieldList;
  }

  /**
   * True when the sizes match and every stored key name occurs in the list, in any order; for
   * example, primary key [a,b] matches [b,a] but not [a] or [a,c].
   */
  public boolean isPK(List<String> fieldList) {
    int pkCount = pkNameList.size();
    if (pkCount != fieldList.size()) {
      return false;
    } else {
      for (String key : pkNameList)
        if (!fieldList.contains(key)) {
          return false;
        }
      return true;
    }
  }

  /**
   * Returns the live list, so callers that add to it change this table's primary key.
   */
  public List<String> getPK() {
    return pkNameList;
  }

  public int getPKCount() {
    return pkNameList.size();
  }

  public void setPK(List<String> pkl) {
    pkNameList = pkl;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String s) {
    this.source = s;
  }

  /**
   * 获取维表类型
   * @return 为对应的Table类中的常量DIM_***
   */
  public int getDimType() {
    return dimType;
  }

  public void setDimType(int dimType) {
    this.dimType = dimType;
  }

  /**
   * 获取日期、时间维表的显示格式公式
   * @return String 显示公式
   */
  public String getDimFormatExp() {
    return dimFormatExp;
  }

  public void setDimFormatExp(String dimFormatExp) {
    this.dimFormatExp = dimFormatExp;
  }

  /**
   * 获取维表的匹配正则表达式
   * @return 
   */
  public String getDimPattern() {
    return dimPattern;
  }

  public void setDimPattern(String dimPattern) {
    this.dimPattern = dimPattern;
  }

  /**
   * 取主键字段列表
   * @return FieldList
   */
  public FieldList getPKFieldList() {
    return pkFieldList;
  }

  /**
   * Expects at least one primary key field; for a composite key, only the first field is returned.
   */
  public Field getPKField() {
    return pkFieldList.get(0);
  }

  /**
   * 设置主键字段列表
   * @param list
   */
  public void setPKFieldList(FieldList list) {
    pkFieldList = list;
  }

  /**
   * 取同维表对象链表
   * @return TableList
   */
  public TableList getAnnexTableList() {
    return annexTableList;
  }

  void setAnnexTableList(TableList list) {
    this.annexTableList = list;
  }

  /**
   * 取主表对象链表
   * @return TableList
   */
  public TableList getMasterTableList() {
    return masterTableList;
  }

  void setMasterTableList(TableList list) {
    this.masterTableList = list;
  }

  public Table getDetailTable(String tableName) {
    if (detailTableList != null) {
      return detailTableList.getByName(tableName);
    }
    return null;
  }

  public TableList getDetailTableList() {
    return detailTableList;
  }

  void setDetailTableList(TableList list) {
    this.detailTableList = list;
  }

  public TableList getForeignKeyTableList() {
    return foreignKeyTableList;
  }

  void setForeignKeyTableList(TableList list) {
    this.foreignKeyTableList = list;
  }

  /**
   * 取外键关联列表
   * @return List
   */
  public List<List<Object>> getGenericForeignKeyList(int degree) {
    if (degree == 1) {
      return genericForeignKeyList;
    } else {
      List<List<Object>> genericForeignKeyList = buildForeignKeyLinks(true,
          degree, 0);
      return genericForeignKeyList;
    }
  }

  void setGenericForeignKeyList(List<List<Object>> gfkl) {
    this.genericForeignKeyList = gfkl;
  }

  /**
   * 获取关联字段列表
   * @return List
   */
  public List<List<Object>> getGenericFieldList(int degree) {
    // Degree 1 returns the cached list; other degrees rebuild it through buildGenericFieldList
    // with the same range rules.
    if (degree == 1) {
      return genericFieldList;
    } else {
      return buildGenericFieldList(degree);
    }
  }

  void setGenericFieldList(List<List<Object>> gfl) {
    this.genericFieldList = gfl;
  }

  public ForeignKeyList getForeignKeyRefList() {
    return foreignKeyRefList;
  }

  /**
   * A table counts as a dimension when it has exactly one primary key field and that field carries
   * no foreign keys.
   */
  public boolean isDim() {
    return pkFieldList.size() == 1 && pkFieldList.get(0).getForeignKeyList().isEmpty();
  }

  /**
   * 收集同维表列表
   * @param sameDimTableList
   */
  void collectSameDimTables(TableList sameDimTableList) {
    // The membership check both stops cycles among same-primary-key joins and keeps each table in
    // the list once.
    if (sameDimTableList.contains(this)) {
      return;
    }

    // The table is added before the primary key check, so a table with no primary key still
    // appears in the list, but the walk does not continue from it.
    sameDimTableList.add(this);

    //非成员表不处理
    if (pkFieldList.isEmpty()) {
      return;
    }

    // Outgoing keys lead to their referenced table and incoming references lead to their owning
    // table, so the walk crosses same-primary-key joins in both directions.
    for (ForeignKey foreign : foreignKeyList) {
      if (foreign.isSamePKJoin()) {
        foreign.getRefTable().collectSameDimTables(sameDimTableList);
      }
    }
    for (ForeignKey foreign : foreignKeyRefList) {
      if (foreign.isSamePKJoin()) {
        foreign.getTable().collectSameDimTables(sameDimTableList);
      }
    }
  }

  /**
   * 搜集主表列表
   * @param masterTableList
   */
  void collectMasterTables(TableList masterTableList) {
    //非成员表不处理
    if (pkFieldList.isEmpty()) {
      return;
    }

    for (Table sameDimTable : annexTableList) {
      FieldList pkList = sameDimTable.getPKFieldList();
      ForeignKeyList fkList = sameDimTable.getForeignKeyList();

      //从外键关联中取
      for (ForeignKey fk : fkList) {
        if (!fk.isPointToMaster()) {
          continue;
        }

        TableList curMasterList = fk.getRefTable().getAnnexTableList();
        for (Table master : curMasterList) {
          if (!masterTableList.contains(master)) {
            // Each newly added master brings its own masters in through recursion; tables already
            // in the list are not revisited, which ends cycles.
            masterTableList.add(master);
            master.collectMasterTables(masterTableList);
          }
        }
      }

      // Level functions are considered only when the annex table has exactly one primary key field
      // and that field has a dimension.
      if (pkList.size() == 1) {
        Field dimField = pkList.get(0).getDim();
        if (dimField != null) {
          List<LevelFunction> levelList = dimField.getLevelFunctionList();
          for (LevelFunction level : levelList) {
            TableList curMasterList = level.getRefTable().getAnnexTableList();
            for (Table master : curMasterList) {
              if (!masterTableList.contains(master)) {
                masterTableList.add(master);
                master.collectMasterTables(masterTableList);
              }
            }
          }
        }
      }
    }
  }

  /*
   * 取多层同维表排列的外键对应表链对象链表
   * 同维表遍历外键对应表
   * 外键对应表的外键对应表按同维表排列，同维表遍历……
   */
  TableList collectForeignTables() {
    // Looks only one step deep: it collects the annex group of every table referenced by any annex
    // table's foreign key, without duplicates, and skips keys with no referenced table.
    TableList sameDimTableList = annexTableList;
    TableList foreignTableList = new TableList();
    for (Table sameDimTable : sameDimTableList) {
      ForeignKeyList fkList = sameDimTable.getForeignKeyList();
      for (ForeignKey fk : fkList) {
        Table refTable = fk.getRefTable();
        if (refTable != null) {
          for (Table foreignTable : refTable.getAnnexTableList()) {
            if (!foreignTableList.contains(foreignTable)) {
              foreignTableList.add(foreignTable);
            }
          }
        }
      }
    }
    return foreignTableList;
  }

  /**
   * 取该表的多层外键关联列表
   * 例如T6有两个外键F7,F8（F7关联T8,F8关联T9），而T8有两个外键F9，F10（F9关联T10），则结果为
   * F7,F8是一级; F7,F9和F8,F10是二级; F7,F9,F10和F8,F10是三级
   * @param firstBrowse 是否是第一次浏览，因为空间维层次关联与外键关联要合并成一层
   * @param forDegree 取哪一层关联关系，例如：1是取一层关联、2是取二层关联
   * @param curDegree 当前的层次, 0按1处理
   * @return 该表的多层外键关联列表
   */
  List<List<Object>> buildForeignKeyLinks(boolean firstBrowse, int forDegree,
      int curDegree) {
    List<List<Object>> resultList = new ArrayList<List<Object>>();
    // Stops the recursion: once the current level passes the requested degree, nothing more is
    // added.
    if (forDegree < curDegree) {
      return resultList;
    }

    TableList sameDimTableList = new TableList();
    // A positive degree starts from the whole annex group, and degree 0 starts from this table
    // alone.
    if (forDegree > 0) {
      sameDimTableList = annexTableList;
    } else if (forDegree == 0) {
      sameDimTableList.add(this);
    } else {
      throw new RQException("degree:" + forDegree);
    }

    // With forDegree 0 the level becomes 1 and children are asked for level 2, which exceeds 0, so
    // only single-step links come back; with forDegree 2, the grandchildren are asked for level 3
    // and return empty, so paths stop at two steps.
    curDegree = curDegree == 0 ? 1 : curDegree; //层次从1开始

    // 由于可能存在的回路导致后面的表达式又依赖于本级已计算的表达式，例如：score.sname.score.isnum:integer
    // 这样本级中的相同层次的相同表达式不会被重复计算，改成先搜集下一级的所有表达式，避免重复计算
    Map<Table, List<List<Object>>> tableLinkListMap = new LinkedHashMap<Table, List<List<Object>>>();
    for (Table table : sameDimTableList) {
      for (ForeignKey foreign : table.getForeignKeyList()) {
        List<Object> link = new ArrayList<Object>();
        if (firstBrowse) {
          // Only the outermost call puts the originating table at the head of each path; recursive
          // calls pass false, so joined paths do not repeat a table in the middle.
          link.add(this);
        }
        link.add(foreign);
        Table refTable = foreign.getRefTable();
        // Same-primary-key joins and keys without a referenced table are left out of both the
        // result and the recursion.
        if (!foreign.isSamePKJoin() && refTable != null) {
          List<List<Object>> linkList = tableLinkListMap.get(refTable);
          if (linkList == null) {
            linkList = new ArrayList<List<Object>>();
            tableLinkListMap.put(refTable, linkList);
          }
          linkList.add(link);
          resultList.add(link);
        }
      }

      // For a dimension table, each level function of its key field adds a two-element step:
      // source dimension, then the level.
      if(table.isDim())
      {
        for (LevelFunction level : table.getPKFieldList().get(0).getLevelFunctionList())
        {
          List<Object> link = new ArrayList<Object>();
          if (firstBrowse) {
            link.add(this);
          }
          link.add(level.getSrcDim());
          link.add(level);
          Table refTable = level.getRefTable();
          
          List<List<Object>> linkList = tableLinkListMap.get(refTable);
          if(linkList == null) {
            linkList = new ArrayList<List<Object>>();
            tableLinkListMap.put(refTable, linkList);
          }
          
          linkList.add(link);
          resultList.add(link);
        }
      }
    }

    for (Table refTable : tableLinkListMap.keySet()) {
      // The referenced table's paths are built one level deeper, and each of them is appended to
      // every link that reached that table.
      List<List<Object>> newLinkList = refTable.buildForeignKeyLinks(false,
          forDegree, curDegree + 1);
      for (List<Object> newLink : newLinkList) {
        List<List<Object>> linkList = tableLinkListMap.get(refTable);
        for (List<Object> link : linkList) {
          // Example: two links reach T8 and T8 returns three paths, so six combined paths are
          // added after the single-step links.
          List<Object> resultlink = new ArrayList<Object>();
          resultlink.addAll(link);
          resultlink.addAll(newLink);
          resultList.add(resultlink);
        }
      }
    }

    return resultList;
  }
  /**
   * 比较规则：跳过空间层次公式
   * @param degree
   * @return
   */
  List<List<Object>> buildGenericFieldList(int degree) {
    // The result holds [this, field] entries for the fields of the chosen tables, followed by
    // paths of keys or levels that end in a field of a reached table.
    List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
    TableList tableList = new TableList();
    if (degree > 0) { //多层同维关联字段
      tableList = annexTableList;
    } else if (degree == 0) { //本表字段
      tableList.add(this);
    } else {
      throw new RQException("degree:" + degree);
    }

    for (Table table : tableList) {
      for (Field field : table.getFieldList()) {
        List<Object> link = new ArrayList<Object>();
        link.add(this);
        link.add(field);
        genericFieldList.add(link);
      }
    }
    
    // Starting at level 2 makes the first key step count as a level: degree 0 or 1 yields no
    // foreign paths, and degree 2 yields single-step paths only.
    List<List<Object>> genericForeignList = buildForeignKeyLinks(true, degree, 2); //第一层外键结果行算一层
    for (List<Object> genericForeign : genericForeignList) {
      // Every path from buildForeignKeyLinks ends in a ForeignKey or LevelFunction step, which is
      // why the cast to IRefField holds.
      IRefField refField = (IRefField) genericForeign.get(genericForeign.size() - 1);
      Table refTable = refField.getRefTable();
      TableList annexTableList = refTable.getAnnexTableList();
      // Fields are taken from the whole annex group of the table reached at the end of the path.
      for (Table table : annexTableList) {
        for (Field field : table.getFieldList()) {
          List<Object> link = new ArrayList<Object>();
          link.addAll(genericForeign);
          if(refField instanceof ForeignKey)
          {
            link.add(field);
          }else if(refField instanceof LevelFunction)
          {
            //空间层次的默认字段是末级编码同名的，如果link中的字段是那个默认字段就忽略它
            LevelFunction level = (LevelFunction)refField;
            // When the field is the level's destination dimension, it is not appended, but the
            // path is still added without it.
            if(!field.equals(level.getDestDim()))
            {
              link.add(field);
            }
          }
          genericFieldList.add(link);
        }
      }
    }
    return genericFieldList;
  }

  /**
   * Matching uses Field.isEquals, whereas getFieldIgnoreCase compares the raw names ignoring case.
   */
  public Field getFieldByName(String fieldName) {
    for (Field field : fieldList) {
      if (field.isEquals(fieldName)) {
        return field;
      }
    }
    return null;
  }

  public Field getFieldIgnoreCase(String fieldName) {
    for (Field field : fieldList) {
      if (field.getName().equalsIgnoreCase(fieldName)) {
        return field;
      }
    }
    return null;
  }

  public ForeignKey getForeignKeyByName(String fkName) {
    for (ForeignKey fk : foreignKeyList) {
      if (fk.isEquals(fkName)) {
        return fk;
      }
    }
    return null;
  }

  public AliasField getAliasFieldByName(String name) {
    for (AliasField f : aliasFieldList) {
      if (f.isEquals(name)) {
        return f;
      }
    }
    return null;
  }

  /**
   * Lookup order is plain fields, then foreign keys, then alias fields, so on a name clash the
   * earlier kind wins.
   */
  public IField getField(String fieldName) {
    IField field = getFieldByName(fieldName);
    if (field != null) {
      return field;
    }

    field = getForeignKeyByName(fieldName);
    if (field != null) {
      return field;
    }

    return getAliasFieldByName(fieldName);
  }

  /**
   * Searches the other annex tables in list order, skipping this table, and returns the first
   * match of any kind found by getField.
   */
  public IField getAnnexTableField(String fieldName) {
    for (Table table : annexTableList) {
      if (table != this) {
        IField field = table.getField(fieldName);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Unlike getField, alias fields are not considered here.
   */
  public boolean containField(String fieldName) {
    return (getFieldByName(fieldName) != null ||
            getForeignKeyByName(fieldName) != null);
  }

  public Field getPKFieldByName(String pkFieldName) {
    for (Field pkf : pkFieldList) {
      if (pkf.isEquals(pkFieldName)) {
        return pkf;
      }
    }
    return null;
  }

  public ForeignKey getForeignKeyRefByName(String fkRefName) {
    for (ForeignKey fkRef : foreignKeyRefList) {
      if (fkRef.isEquals(fkRefName)) {
        return fkRef;
      }
    }
    return null;
  }

  public Table getAnnexTableByName(String atName) {
    for (Table at : annexTableList) {
      if (at.isEquals(atName)) {
        return at;
      }
    }
    return null;
  }

  public Table getDetailTableByName(String dtName) {
    for (Table dt : detailTableList) {
      if (dt.isEquals(dtName)) {
        return dt;
      }
    }
    return null;
  }

  public Table getMasterTableByName(String mtName) {
    for (Table mt : masterTableList) {
      if (mt.isEquals(mtName)) {
        return mt;
      }
    }
    return null;
  }

  public Table getForeignKeyTableByName(String fktName) {
    for (Table fkt : foreignKeyTableList) {
      if (fkt.isEquals(fktName)) {
        return fkt;
      }
    }
    return null;
  }  

  public LogicMetaData getLogicMetaData() {
    return logicMetaData;
  }

  /**
   * Passes the metadata on to fields and foreign keys, skipping null entries; alias fields are not
   * updated.
   */
  void setLogicMetaData(LogicMetaData lmd) {
    logicMetaData = lmd;
    for (Field fd : fieldList) {
      if (fd != null) {
        fd.setLogicMetaData(lmd);
      }
    }
    for (ForeignKey fk : foreignKeyList) {
      if (fk != null) {
        fk.setLogicMetaData(lmd);
      }
    }
  }

  /**
   * Copies only the persisted state and shares the logicMetaData reference; relation lists, source
   * object, sorted flag and mcsTable start empty or at their defaults in the copy.
   */
  public Object deepClone() {
    Table table = new Table(logicMetaData);
    table.setType(type);
    table.setDimType(dimType);
    table.setDimFormatExp(dimFormatExp);
    table.setDimPattern(dimPattern);

    table.setName(name);
    table.setSource(source);

    if (fieldList != null) {
      table.fieldList = (FieldList) fieldList.deepClone();
    }
    if (foreignKeyList != null) {
      table.foreignKeyList = (ForeignKeyList) foreignKeyList.deepClone();
    }

    if (pkNameList != null) {
      // The names are added to the clone's own list, so later changes to either table's key names
      // do not affect the other.
      table.pkNameList.addAll(pkNameList);
    }

    table.hasTimeKey = hasTimeKey;
    table.isSeqKey = isSeqKey;

    if (aliasFieldList != null) {
      table.aliasFieldList = (AliasFieldList) aliasFieldList.deepClone();
    }

    return table;
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    // The version byte written by writeExternal is read and not checked.
    in.readByte(); // 版本号

    // The read order must match writeExternal exactly; adding a member needs the same change in
    // both methods.
    type = in.readInt();
    dimType = in.readInt();
    dimFormatExp = (String) in.readObject();
    dimPattern = (String) in.readObject();

    name = (String) in.readObject();
    source = (String) in.readObject();
    fieldList = (FieldList) in.readObject();
    foreignKeyList = (ForeignKeyList) in.readObject();
    pkNameList = (List<String>) in.readObject();
    hasTimeKey = in.readBoolean();
    isSeqKey = in.readBoolean();
    aliasFieldList = (AliasFieldList) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Version byte first, then the members in the order readExternal expects.
    out.writeByte(1); // 版本号

    out.writeInt(type);
    out.writeInt(dimType);
    out.writeObject(dimFormatExp);
    out.writeObject(dimPattern);

    out.writeObject(name);
    out.writeObject(source);
    out.writeObject(fieldList);
    out.writeObject(foreignKeyList);
    out.writeObject(pkNameList);
    out.writeBoolean(hasTimeKey);
    out.writeBoolean(isSeqKey);
    out.writeObject(aliasFieldList);
  }

  public void setParamsFromJson(String json) {
    // An invalid string and a parse failure both raise RQException carrying the config.invalidJSON
    // message followed by the text.
    if (!StringUtils.isValidString(json)) {
      MessageManager mm = ParseMessage.get();
      throw new RQException(mm.getMessage("config.invalidJSON") + json);
    }
    JSONObject jo = null;
    try {
      jo = new JSONObject(json);
    }
    catch (JSONException ex) {
      MessageManager mm = ParseMessage.get();
      throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
    }
    setParamsFromJson(jo);
  }

  public void setParamsFromJson(JSONObject jo) {
    // A null object leaves the table unchanged.
    if (jo == null) {
      return;
    }

    type = JsonUtils.getInt(jo, "type");
    dimType = JsonUtils.getInt(jo, "dimType");
    dimFormatExp = JsonUtils.getString(jo, "formatExp");
    dimPattern = JsonUtils.getString(jo, "pattern");

    name = JsonUtils.getString(jo, "name");
    source = JsonUtils.getString(jo, "source");

    try {
      // org.json throws JSONException when the key is missing; that exception is swallowed, so an
      // absent list keeps its current contents. A JSONException raised while reading elements also
      // ends the block quietly, keeping the elements added so far.
      JSONArray ja = jo.getJSONArray("fieldList");
      if (ja != null) {
        fieldList.clear();
        for (int i = 0; i < ja.length(); i++) {
          // Fields are created with the current logicMetaData and linked to this table before
          // parsing, so the metadata should be set before this call or passed on later through
          // setLogicMetaData.
          Field fd = new Field(logicMetaData);
          fd.setTable(this);
          fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
          fieldList.add(fd);
        }
      }
    }
    catch (JSONException je) {
    }
    catch (Exception e) {
      throw new RQException(e.getMessage(), e);
    }

    try {
      JSONArray ja = jo.getJSONArray("fkList");
      if (ja != null) {
        foreignKeyList.clear();
        for (int i = 0; i < ja.length(); i++) {
          // Foreign keys receive the metadata but no table link here.
          ForeignKey fk = new ForeignKey(logicMetaData);
          fk.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
          foreignKeyList.add(fk);
        }
      }
    }
    catch (JSONException je) {
    }
    catch (Exception e) {
      throw new RQException(e.getMessage(), e);
    }

    try {
      JSONArray ja = jo.getJSONArray("pkNameList");
      if (ja != null) {
        pkNameList.clear();
        for (int i = 0; i < ja.length(); i++) {
          try {
            // An entry that cannot be read as a string is printed and skipped, and the remaining
            // names are still read.
            pkNameList.add(ja.getString(i));
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    catch (JSONException je) {
    }
    catch (Exception e) {
      throw new RQException(e.getMessage(), e);
    }

    hasTimeKey = JsonUtils.getBoolean(jo, "hasTimeKey");
    isSeqKey = JsonUtils.getBoolean(jo, "isSeqKey");

    try {
      // 没有aliasFieldList时读取pseudoFieldList
      JSONArray ja = null;
      // The aliasFieldList key takes precedence, with pseudoFieldList read as a fallback; if
      // neither key is present, the alias list is left as it is.
      if (jo.has("aliasFieldList")) {
        ja = jo.getJSONArray("aliasFieldList");
      }
      else if (jo.has("pseudoFieldList")) {
        ja = jo.getJSONArray("pseudoFieldList");
      }

      if (ja != null) {
        aliasFieldList.clear();
        for (int i = 0; i < ja.length(); i++) {
          AliasField f = new AliasField();
          f.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
          aliasFieldList.add(f);
        }
      }
    }
    catch (JSONException je) {
    }
    catch (Exception e) {
      throw new RQException(e.getMessage(), e);
    }
  }

  /**
   * Writes the keys that setParamsFromJson reads, storing aliases only under aliasFieldList;
   * org.json drops keys whose value is null, so an unset format or pattern is omitted.
   */
  public String toJsonString() throws JSONException {
    JSONObject jo = new JSONObject();
    jo.put("type", type);
    jo.put("dimType", dimType);
    jo.put("formatExp", dimFormatExp);
    jo.put("pattern", dimPattern);

    jo.put("name", name);
    jo.put("source", source);
    JsonUtils.setList(jo, "fieldList", fieldList);
    JsonUtils.setList(jo, "fkList", foreignKeyList);
    JsonUtils.setList(jo, "pkNameList", pkNameList);
    jo.put("hasTimeKey", hasTimeKey);
    jo.put("isSeqKey", isSeqKey);
    JsonUtils.setList(jo, "aliasFieldList", aliasFieldList);
    return jo.toString();
  }

  public Object getSourceObject() {
    return sourceObject;
  }

  public void setSourceObject(Object sourceObject) {
    this.sourceObject = sourceObject;
  }

  /**
   * Returns false and adds an ErrorData when a real table's source cannot be resolved; pseudo
   * tables always return true and keep a null source object.
   */
  public boolean reset(LogicMetaData lmd, List<ErrorData> result) {
    boolean sign = true;

    sourceObject = null;
    // All derived state is emptied first, so relation lists must be rebuilt by the caller after
    // reset.
    pkFieldList.clear();
    foreignKeyRefList.clear();
    annexTableList.clear();
    masterTableList.clear();
    detailTableList.clear();
    foreignKeyTableList.clear();
    genericForeignKeyList.clear();
    genericFieldList.clear();
    dimCompilePattern = null;
    mcsTable = null;

    if (type == T_REAL) {
      try{
        Object obj = lmd.getSourceObject(source);
        // A Pseudo source counts as sorted only when it reports at least one sorted column name.
        if (obj instanceof Pseudo) {
          sourceObject = obj;
          String[] cols = ((Pseudo) obj).getSortedColNames();
          sorted = (cols != null && cols.length > 0);
        } else if (obj != null || obj instanceof Sequence) {
          sourceObject = obj;
          sorted = false;
        } else {
          // A null source object is reported with error code 0, while a RuntimeException from the
          // lookup is reported with code 1.
          sign = false;
          MessageManager mm = ParseMessage.get();
          String msg = mm.getMessage("config.tableSourceError", getName());
          ErrorData error = new ErrorData((byte) 0, this, msg);
          result.add(error);
        }
      }catch(RuntimeException e){
        sign = false;
        //数据源不存在
        MessageManager mm = ParseMessage.get();
        String msg = mm.getMessage("config.tableSourceError", getName());
        ErrorData error = new ErrorData((byte) 1, this, msg);
        result.add(error);
      }
    }
    // Fields, the dimension pattern and then the aliases are reset after the source, and aliases
    // receive this table.
    for (Field field : fieldList) {
      if (field != null) {
        field.reset();
      }
    }

    if(dimPattern != null && dimPattern.length() > 0){
      // An invalid pattern makes Pattern.compile throw PatternSyntaxException, which is not caught
      // here.
      dimCompilePattern = Pattern.compile(dimPattern);
    }


    for (AliasField field : aliasFieldList) {
      if (field != null) {
        field.reset(this);
      }
    }

    return sign;
  }

  /**
   * Resets the same derived state as reset but does no source lookup, reports no errors, and keeps
   * mcsTable and the sorted flag.
   */
  public void resetForSearch(LogicMetaData lmd)
  {
    sourceObject = null;
    pkFieldList.clear();
    foreignKeyRefList.clear();
    annexTableList.clear();
    masterTableList.clear();
    detailTableList.clear();
    foreignKeyTableList.clear();
    genericForeignKeyList.clear();
    genericFieldList.clear();
    dimCompilePattern = null;

    for (Field field : fieldList) {
      if (field != null) {
        field.reset();
      }
    }

    if(dimPattern != null && dimPattern.length() > 0){
      dimCompilePattern = Pattern.compile(dimPattern);
    }

    for (AliasField field : aliasFieldList) {
      if (field != null) {
        field.reset(this);
      }
    }    
  }
  
  public Pattern getDimCompilePattern() {
    return dimCompilePattern;
  }

  /**
   * True only when the given table is in this table's detail list.
   */
  public boolean isMasterTable(Table detail) {
    return (detailTableList != null && detailTableList.contains(detail));
  }

  public boolean isHasTimeKey() {
    return hasTimeKey;
  }

  public void setHasTimeKey(boolean hasTimeKey) {
    this.hasTimeKey = hasTimeKey;
  }

  public boolean isSeqKey() {
    return isSeqKey;
  }

  public void setSeqKey(boolean isSeqKey) {
    this.isSeqKey = isSeqKey;
  }  
  
  //向下传递多码表设置
  private void setMcsTable(Pseudo pseudo) {
    if (mcsTable == null) {
      mcsTable = pseudo;
      if (sourceObject instanceof Pseudo) {
        ((Pseudo) sourceObject).setMcsTable(pseudo);
      }
    }
  }
  
  //向上传递多码表设置
  Pseudo resolveMcsTable() {
    if (mcsTable != null) {
      return mcsTable;
    }
    
    //向上查找主表是否存在多码表
    for (Table maseterTable : masterTableList) {
      mcsTable = maseterTable.resolveMcsTable();
      if (mcsTable == null) {
        continue;
      }

      //向下传递多码表
      if (sourceObject instanceof Pseudo) {
        ((Pseudo) sourceObject).setMcsTable(mcsTable);
      }
      break;
    }
    
    // Without a master result, a Pseudo source makes this table its own multi-code table; a
    // non-Pseudo source returns null and leaves the annex tables untouched.
    if (mcsTable == null) {
      //是否本表是多码表
      if (!(sourceObject instanceof Pseudo)) {
        return null;
      }
      mcsTable = (Pseudo)sourceObject;
    }

    //向下传递多码表
    for (Table annexTable : annexTableList) {
        annexTable.setMcsTable(mcsTable);
    }

    return mcsTable;
  }

  /**
   * Stays false for non-real tables unless it is set explicitly.
   */
  public boolean isSorted() {
    return sorted;
  }

  public void setSorted(boolean isSorted) {
    this.sorted = isSorted;
  }  
}
