/*
 * Turns one metadata table, backed by a Sequence or a Pseudo, into a cursor for a DQL query.
 * Callers first register what is needed: field convertors through getFieldConvertor, columns
 * through addFieldName, joins through addForeignKey and filters through addFilter. cursor then
 * builds a pipeline: a base cursor, split along a multipath cursor when one is given, then the
 * joins, then each filter in order. A Pseudo source finally yields a cursor limited to the
 * collected columns. Fields that live in another table go through a nested TableConvertor reached
 * by a real or synthesized foreign key.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.IMultipath;
import com.quatafen.dm.cursor.MultipathCursors;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.expression.Expression;
import com.quatafen.pseudo.Pseudo;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

class TableConvertor {
    private ITable table;
    private Object sourceObject;
    private Context ctx;
    /**
     * Cache of convertors, reused when one reports isCompatible, so repeated references to a field
     * share one convertor.
     */
    private ArrayList<FieldConvertor> fieldConvertors = new ArrayList<FieldConvertor>();
    private String joinFieldName; // 关联表使用，记录关联表对应的字段名称
    /**
     * Applied in insertion order, after all joins, each as its own select step.
     */
    private ArrayList<Expression> filters = new ArrayList<Expression>();
    /**
     * Each entry later becomes a pjoin or a join step in cursor, in insertion order.
     */
    private ArrayList<JoinInfo> joins = new ArrayList<JoinInfo>();
    private ArrayList<String> fieldNames = new ArrayList<String>(); // 需要提取的字段，包括where、select、聚合等部分的字段
    
    /**
     * 构造touch效果的表转换处理器
     * @param table
     * @param ctx
     */
    public TableConvertor(ITable table, Context ctx) {
        this.table = table;
        this.ctx = ctx;

        this.sourceObject = table.getSourceObject();
        // Any other source kind is rejected here, so later code can treat sourceObject as either a
        // Sequence or a Pseudo.
        if (!(sourceObject instanceof Sequence) && 
            !(sourceObject instanceof Pseudo)) {
            MessageManager mm = ParseMessage.get();
            String msg = mm.getMessage("config.tableSourceError", table.getName());
            throw new RQException(msg);
        }
    }
    
    /**
     * 返回表
     * @return
     */
    public ITable getTable() {
        return table;
    }
    
    public Pseudo getPseudoTable() {
        // Returns null for a Sequence-backed table.
        if (sourceObject instanceof Pseudo) {
            return (Pseudo)sourceObject;
        }
        
        return null;
    }
    
    private Sequence fetch() {
        // Loads every row, with primary key columns included, so the referenced rows can be
        // matched by key in a join; no sync cursor is used.
        return cursor(true).fetch();
    }
    
    /**
     * 获取字段名处理器
     * @param fieldNode
     * @return
     */
    public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
        // The first compatible cached convertor wins; otherwise a new one is created and cached,
        // even one obtained from an annex table's convertor.
        for (FieldConvertor fieldConvertor : fieldConvertors) {
            if (fieldConvertor.isCompatible(fieldNode)) {
                return fieldConvertor;
            }
        }
        
        FieldConvertor fieldConvertor = createFieldConvertor(fieldNode);
        fieldConvertors.add(fieldConvertor);
        
        return fieldConvertor;
    }
    
    /**
     * 获取字段名关联处理器
     * @param fieldNode
     * @return
     */
    public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
        for (FieldConvertor fieldConvertor : fieldConvertors) {
            if (fieldConvertor.isCompatible(fieldNode, rightFieldNode)) {
                return fieldConvertor;
            }
        }
        
        FieldConvertor fieldConvertor = createFieldConvertor(fieldNode, rightFieldNode);
        fieldConvertors.add(fieldConvertor);
        
        return fieldConvertor;
    }
    
    /**
     * 获取附表的字段名转换器，如果不存在外键，则虚拟出一个外键
     * @param annexTable
     * @return
     */
    private FieldConvertor getAnnexConvertor(Table annexTable) {
        // Cast without a check, so this requires the table to be a Table; createFieldConvertor
        // reaches it only when the field's table differs from this one.
        Table tbl = (Table)table;
        ForeignKeyList fkList = tbl.getForeignKeyList();
        ForeignKey foreignKey = null;
        if (fkList != null) {
            for (ForeignKey fk : fkList) {
                // Only a primary foreign key pointing at this exact annex table object is used.
                if (fk.getRefTable() == annexTable && fk.isPrimary()) {
                    foreignKey = fk;
                    break;
                }
            }
        }
        
        if (foreignKey == null) {
            // 构造一个外键，由本表主键关联附表的主键
            foreignKey = new ForeignKey(annexTable.getLogicMetaData());
            foreignKey.setName("FK_" + annexTable.getName());
            foreignKey.setFieldNameList(tbl.getPK());
            foreignKey.setRefTableName(annexTable.getName());
            foreignKey.setRefFieldNameList(annexTable.getPK());
            foreignKey.setTable(tbl);
            FieldList fieldList = tbl.getPKFieldList(); // 主键可能不存在
            foreignKey.setFieldList(fieldList);
            foreignKey.setRefTable(annexTable);
            fieldList = annexTable.getPKFieldList(); // 主键可能不存在
            foreignKey.setRefFieldList(fieldList);
        }
        
        for (FieldConvertor fieldConvertor : fieldConvertors) {
            if (fieldConvertor.isCompatible(foreignKey)) {
                return fieldConvertor;
            }
        }

        // Each new annex convertor gets its own nested TableConvertor for the annex table.
        TableConvertor refTable = new TableConvertor(annexTable, ctx);
        FieldConvertor fieldConvertor = 
                new FieldConvertor(this, foreignKey, null, refTable);
        fieldConvertors.add(fieldConvertor);
        
        return fieldConvertor;
    }
    
    /**
     * 创建字段转换器
     * @param fieldNode
     * @return
     */
    public FieldConvertor createFieldConvertor(FieldNode fieldNode) {
        // A field the table cannot resolve throws RQException, with the field name followed by the
        // localized message.
        IField field = DQLUtils.getField(table, fieldNode);
        if (field == null) {
            MessageManager mm = ParseMessage.get();
            throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
        }
        
        // 字段属于附表时，通过附表的转换器处理
        if (field.getTable() != null && field.getTable() != table) {
            FieldConvertor fieldConvertor = getAnnexConvertor(field.getTable());
            return fieldConvertor.getFieldConvertor(fieldNode);
        }
        
        // 获取字段的级别处理
        LevelFunction level = null;
        
        String levelName = fieldNode.getLevelName();
        // A level name needs a plain Field that defines a level function with that name; any other
        // case throws the same unknown-level error.
        if (levelName != null) {
            if (!(field instanceof Field)) {
                MessageManager mm = ParseMessage.get();
                throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
            }
            
            level = ((Field)field).getLevelFunctionByName(levelName);
            if (level == null) {
                MessageManager mm = ParseMessage.get();
                throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
            }
        }
        
        return new FieldConvertor(this, field, level);
    }
    
    /**
     * 创建字段转换器
     * @param fieldNode
     * @param rightFieldNode
     * @return
     */
    public FieldConvertor createFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
        IField field = DQLUtils.getField(table, fieldNode);
        if (field == null) {
            MessageManager mm = ParseMessage.get();
            throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
        }
        
        // 字段属于附表时，通过附表的转换器处理
        if (field.getTable() != null && field.getTable() != table) {
            FieldConvertor fieldConvertor = getAnnexConvertor(field.getTable());
            return fieldConvertor.getFieldConvertor(fieldNode, rightFieldNode);
        }
        
        // 获取字段的级别处理
        LevelFunction level = null;
        
        String levelName = fieldNode.getLevelName();
        if (levelName != null) {
            if (!(field instanceof Field)) {
                MessageManager mm = ParseMessage.get();
                throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
            }
            
            level = ((Field)field).getLevelFunctionByName(levelName);
            if (level == null) {
                MessageManager mm = ParseMessage.get();
                throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
            }
        }
        
        // The right-hand field is looked up relative to the left field and its level, and its
        // table becomes the referenced table of the new convertor.
        IField rightField = DQLUtils.getRightField(field, level, rightFieldNode);
        if (rightField == null) {
            MessageManager mm = ParseMessage.get();
            throw new RQException(rightFieldNode.getFieldName() + mm.getMessage("field.notExist"));
        }
        
        TableConvertor refTable = new TableConvertor(rightField.getTable(), ctx);
        return new FieldConvertor(this, field, level, refTable);
    }
    
    /**
     * 分析所有字段处理器
     */
    public void analyse() {
        // Analyses the convertors in creation order.
        for (FieldConvertor field : fieldConvertors) {
            field.analyse();
        }
    }
    
    /**
     * 记录要处理的外键
     * @param field
     * @return
     */
    public String addForeignKey(IField field, LevelFunction level, TableConvertor tableConvertor) {
        // 记录涉及到的字段，包括外键
        if (field instanceof Field) {
            // Only source column names are recorded, so the base cursor reads the columns the join
            // expressions need; any IField that is not a Field is cast to ForeignKey.
            addFieldName(((Field)field).getSource());            
        } else {
            FieldList fieldList = ((ForeignKey)field).getFieldList();
            for (Field srcField : fieldList) {
                addFieldName(srcField.getSource());
            }
        }
        
        JoinInfo join = new JoinInfo(field, level, tableConvertor);
        joins.add(join);
        ITable refTable = tableConvertor.getTable();
        // The join column name is fieldName@refTableName; field region referencing table area
        // gives region@area. cursor builds the same name for that join's new column.
        return field.getName() + '@' + refTable.getName(); // 作为select的字段名
    }
    
    /**
     * 添加过滤条件
     * @param exp
     * @param ctx
     */
    public void addFilter(Expression exp, Context ctx) {
        filters.add(exp);
    }
    
    public String getJoinFieldName() {
        return joinFieldName;
    }
    
    public void setJoinFieldName(String joinFieldName) {
        this.joinFieldName = joinFieldName;
    }
    
    /**
     * 返回主键字段
     * @return
     */
    public String[] getPrimaryKey() {
        // Fails with an error when the table has no primary key columns; otherwise returns their
        // source names in key order.
        FieldList pkList = table.getPKFieldList();
        if (pkList == null || pkList.size() == 0) {
            MessageManager mm = EngineMessage.get();
            throw new RQException(mm.getMessage("ds.lessKey"));
        }
        
        int count = pkList.size();
        String []pks = new String[count];
        for (int i = 0; i < count; i++) {
            pks[i] = pkList.get(i).getSource();
        }
        
        return pks;
    }
    
    /**
     * 返回指定个数的主键字段
     * @return
     */
    public String[] getPrimaryKey(int count) {
        FieldList pkList = table.getPKFieldList();
        // Takes the first count key columns; count 0 returns an empty array, and a key shorter
        // than count throws.
        if (pkList == null || pkList.size() < count) {
            MessageManager mm = EngineMessage.get();
            throw new RQException(mm.getMessage("dw.segFieldNotMatch"));
        }
        
        String []pks = new String[count];
        for (int i = 0; i < count; i++) {
            pks[i] = pkList.get(i).getSource();
        }
        
        return pks;
    }
    
    /**
     * 获取光标
     * @param containKey 是否包含主键
     * @return
     */
    public ICursor cursor(boolean containKey) {
        return cursor(containKey, null);
    }
    
    /**
     * 获取光标，如果syncCursor是多路游标，则按它进行多路归并读取
     * @param containKey 是否包含主键
     * @param syncCursor 同步该多路游标组
     * @return
     */
    public ICursor cursor(boolean containKey, ICursor syncCursor) {
        String []fields;
        ArrayList<String> fieldNameList = new ArrayList<String>();
        // With containKey, primary key columns come first, so positional reads such as the one in
        // createMultipathCursors find the key values at the start of each record.
        if (containKey) {
            FieldList fieldList = table.getPKFieldList();
            for (Field field : fieldList) {
                fieldNameList.add(field.getSource());
            }
        }
        
        // 主键字段在前
        for (String field : fieldNames) {
            // Duplicates are skipped, so for key [id] and fieldNames [name, id] the list is [id,
            // name].
            if (!fieldNameList.contains(field)) {
                fieldNameList.add(field);
            }
        }
        
        fields = new String[fieldNameList.size()];
        fieldNameList.toArray(fields);
        
        Operable operable;
        if (sourceObject instanceof Pseudo) {
            // A Pseudo source is used directly, and its column list is applied only at the end.
            operable = (Pseudo)sourceObject;
        } else {
            // 取完整的表
            Sequence seq = (Sequence)sourceObject;
            // A multipath sync cursor splits the sequence into key ranges that match the parallel
            // paths of that cursor.
            if (syncCursor instanceof MultipathCursors) {
                // 使用多路归并
                FieldList pkList = table.getPKFieldList();
                int keyCount = pkList.size();
                String keys[] = new String[keyCount];
                for (int k = 0; k < keyCount; k++) {
                    keys[k] = pkList.get(k).getSource();
                }
                
                operable = createMultipathCursors(seq, keys, (MultipathCursors)syncCursor, ctx);
            } else {
                operable = seq.cursor();
            }
        }
        
        // Mergeable joins are applied one by one as pjoin; the rest are collected and applied
        // together in one join call.
        int joinCount = joins.size();
        if (joinCount > 0) {
            ArrayList<String> fkNameList = new ArrayList<String>(joinCount);
            ArrayList<Expression[]> fkExpsList = new ArrayList<Expression[]>();
            ArrayList<Sequence> refTableList = new ArrayList<Sequence>();
            ArrayList<Expression[]> keyExpsList = new ArrayList<Expression[]>();
            
            for (JoinInfo join : joins) {
                IField field = join.getField();
                LevelFunction level = join.getLevel();
                TableConvertor tableConvertor = join.getTableConvertor();
                ITable refTable = tableConvertor.getTable();
                
                boolean isMerge = false; // 该join是否可以用多路归并方式
                Expression[] exps;
                // 是普通字段还是外键
                if (field instanceof Field) {
                    // The "~." prefix reads the column from the current record, and a level
                    // rewrites the expression to that level.
                    String source = "~." + FieldConvertor.getSourceName((Field)field);
                    // 需要转换成指定的级别
                    if (level != null) {
                        source = DQLUtils.convert(source, level);
                    }
                    
                    exps = new Expression[1];
                    exps[0] = new Expression(ctx, source); // source，避免前后出现替换字段名
                    
                    // 字段是所在表的单一主键时才可以归并关联
                    FieldList pkList = field.getTable().getPKFieldList();
                    // Merging is allowed only when this field is, by reference, the sole primary
                    // key field of its table.
                    isMerge = pkList != null && pkList.size() == 1 && pkList.get(0) == field;
                } else {
                    ForeignKey fk = (ForeignKey)field;
                    isMerge = fk.isMergeJoin();
                    FieldList fieldList = fk.getFieldList();
                    int size = fieldList.size();
                    exps = new Expression[size];
                    for (int i = 0; i < size; i++) {
                        Field srcField = fieldList.get(i);
                        String source = "~." + FieldConvertor.getSourceName(srcField);
                        exps[i] = new Expression(ctx, source);
                    }                    
                }
                
                // 参照表的主键，创建exps
                String fkName = field.getName() + '@' + refTable.getName();
                FieldList pkList = refTable.getPKFieldList();
                int pkCount = pkList.size();
                // The referenced table's primary key columns are what the foreign key expressions
                // are matched against.
                Expression[] keyExps = new Expression[pkCount];
                for (int i = 0; i < pkCount; i++) {
                    Field key = pkList.get(i);
                    String source = "~." + FieldConvertor.getSourceName(key);
                    keyExps[i] = new Expression(ctx, source);
                }
                
                // 可归并时用pjoin关联，否则取出关联表数据后统一join
                if (isMerge) {
                    // The referenced table's cursor is synced with the same syncCursor, so both
                    // sides are split over the same paths and the whole matched record ("~") is
                    // attached under fkName.
                    ICursor[] cursors = new ICursor[1];
                    cursors[0] = tableConvertor.cursor(true, syncCursor);

                    Expression[][] refKeyExps = new Expression[1][];
                    refKeyExps[0] = keyExps;
                    
                    Expression[] curExps = new Expression[1];
                    curExps[0] = new Expression("~");
                    
                    Expression[][] refExps = new Expression[1][];
                    refExps[0] = curExps;
                    
                    String[][] dimNames = new String[1][1];
                    dimNames[0][0] = fkName;
                    
                    String opt = null;
                    // Option "t" is passed only when the referenced table is a Table with a time
                    // key.
                    if (refTable instanceof Table) {
                        if (((Table)refTable).isHasTimeKey()) {
                            opt = "t";
                        }
                    }
                    operable = operable.pjoin(
                            null,        // 主表分组字段
                            exps,    // 主表外键字段组表达式 前缀~
                            null,    // 新增的字段
                            null,
                            cursors,     // 从表
                            new String[1],    // 从表分组字段
                            refKeyExps,  // 从表主键字段组表达式
                            refExps,    // 从表要挂接的字段表达式
                            dimNames,      // 新字段名
                            opt,                      // 选项
                            ctx);
                } else {
                    // Non-mergeable joins load the whole referenced table into memory before
                    // joining.
                    Sequence refData = tableConvertor.fetch();
                    
                    fkNameList.add(fkName);
                    fkExpsList.add(exps);
                    refTableList.add(refData);
                    keyExpsList.add(keyExps);
                }
            }
            
            // All collected non-merge joins run in one join call, with the index i tying together
            // fkExps, dimTables, keyExps and dimNames.
            int fkCount = fkNameList.size();
            if (fkCount > 0) {
                Expression[][] fkExps = new Expression[fkCount][];
                Sequence[] dimTables = new Sequence[fkCount];
                Expression[][] keyExps = new Expression[fkCount][];
                fkExpsList.toArray(fkExps);
                keyExpsList.toArray(keyExps);
                
                Expression[][] dimExps = new Expression[fkCount][];
                String[][] dimNames = new String[fkCount][];                
                for (int i = 0; i < fkCount; i++) {
                    dimTables[i] = refTableList.get(i);
                    dimExps[i] = new Expression[1];
                    dimExps[i][0] = new Expression("~"); // 整个从表数据回填到主表
                    
                    dimNames[i] = new String[1];
                    dimNames[i][0] = fkNameList.get(i);
                }
                
                operable = operable.join(
                        null,        // 主表分组字段
                        null,
                        fkExps,    // 主表外键字段组表达式 前缀~
                        dimTables,     // 从表
                        keyExps,  // 从表主键字段组表达式
                        dimExps,    // 从表要挂接的字段表达式
                        dimNames,      // 新字段名
                        null,                      // 选项
                        ctx);
            }
        }
        
        // 处理过滤条件
        for (Expression exp : filters) {
            // Each filter wraps the previous operable, so filters run after every join in
            // insertion order.
            operable = operable.select(null, exp, null, ctx);
        }

        // A Sequence source ends as an ICursor; otherwise the operable is taken to be a Pseudo.
        if (operable instanceof ICursor) {
            return (ICursor)operable;
        } else {
            // With no columns requested, the first primary key column is read; with no key, null
            // is passed as the column list.
            if (fields.length == 0) { // 如果本表没有字段待取，则取主键的第一个字段
                FieldList pkList = table.getPKFieldList();
                if (pkList == null || pkList.size() == 0) {
                    fields = null;
                } else {
                    fields = new String[1];
                    fields[0] = pkList.get(0).getSource();
                }
            }
            
            return ((Pseudo)operable).cursor(null, fields);
        }
    }
    
    /**
     * 区间定位之后创建游标组
     * @param seq 总表
     * @param keyNames 主键字段
     * @param mcs 基表游标组
     * @param ctx
     * @return
     */
    private static ICursor createMultipathCursors(Sequence seq, String []keyNames, IMultipath mcs, Context ctx) {
        // With one path, a single cursor covers the whole sequence. Otherwise the first record of
        // each parallel path, peeked without consuming it, gives that path's lowest key, read by
        // position from its first keyNames.length fields. pselect with option "s" finds each
        // lowest key from path 2 onward, and a negative result is made positive. Paths then get
        // consecutive ranges of the sequence.
        ICursor[] cursors = mcs.getParallelCursors();
        int pathCount = cursors.length;
        if (pathCount == 1) {
            ICursor[] resultCursors = new ICursor[1];
            resultCursors[0] = seq.cursor();
            return new MultipathCursors(resultCursors, ctx);
        }
        
        int len = seq.length();
        int fcount = keyNames.length;
        Object [][]minValues = new Object[pathCount][];
        for (int i = 0; i < pathCount; i++) {
            // 不要消耗掉游标数据
            Sequence data = cursors[i].peek(1);
            if (data == null) {
                // An empty parallel path cannot supply a start key.
                throw new RQException("Less data.");
            }
            
            BaseRecord r = (BaseRecord)data.get(1);
            Object []vals = new Object[fcount];
            minValues[i] = vals;
            
            for (int f = 0; f < fcount; f++) {
                vals[f] = r.getNormalFieldValue(f);
            }
        }
        
        ICursor []resultCursors = new ICursor[pathCount];
        Expression []exps = new Expression[fcount];
        for (int f = 0; f < fcount; f++) {
            exps[f] = new Expression(ctx, keyNames[f]);
        }
        
        int start = 1;
        int index;
        for (int i = 1; i < pathCount; i++) {
            // Each search starts at the previous boundary; path 1 always starts at position 1, so
            // its peeked key is not used.
            index = (Integer)seq.pselect(exps, minValues[i], start, "s", ctx);
            if (index < 0) {
                index = -index;
            }
            
            // The end index is exclusive, as the final len + 1 bound shows; with length 10 and
            // boundaries 4 and 8, three paths get [1,4), [4,8) and [8,11).
            resultCursors[i - 1] = seq.cursor(start, index);
            start = index;
        }
        
        resultCursors[pathCount - 1] = seq.cursor(start, len + 1);
        return new MultipathCursors(resultCursors, ctx);
    }
    
    /**
     * 添加字段名，期望的touch字段
     * @param fieldName
     */
    void addFieldName(String fieldName) {
        // Repeated names are ignored, and first-added order is kept for the column list in cursor.
        if (!fieldNames.contains(fieldName)) {
            fieldNames.add(fieldName);
        }
    }
}
