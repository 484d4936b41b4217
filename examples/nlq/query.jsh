// The lexicon API on the example files: jshell --class-path "$CP" examples/nlq/query.jsh
import com.quatafen.nlq.lexicon.*;
import com.quatafen.nlq.metadata.LogicMetaData;

LexiconConfig lc = QueryUtils.readLexiconConfig("examples/nlq/sales.nlq");
for (TableView tv : lc.getTableViewList()) {
	StringBuilder sb = new StringBuilder(tv.getTableName() + ":");
	for (FieldView fv : tv.getFieldViewList()) sb.append(" " + fv.getName() + " (" + fv.getFieldWordNames() + ")");
	System.out.println(sb);
}
File copy = File.createTempFile("sales", ".nlq");
QueryUtils.writeLexiconConfig(copy.getAbsolutePath(), lc);
System.out.println("written " + copy + ", read back: " + QueryUtils.readLexiconConfig(copy.getAbsolutePath()).getTableViewList().size() + " tables");

LogicMetaData lmd = new LogicMetaData();
lmd.setParamsFromJson(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/nlq/sales.glmd")), "UTF-8"));
lmd.prepareForSearch(new com.quatafen.dm.Context());
try {
	System.out.println(QueryUtils.search(lc.prepare(lmd), "total sales"));
} catch (Exception e) {
	System.out.println("search: " + e.getMessage());
}
try {
	System.out.println(com.quatafen.nlr.web.NLRWebCommand.command("examples/nlq/format.nlr", "背景 红色", "金额,数量"));
} catch (Exception e) {
	System.out.println("command: " + e.getMessage());
}
/exit
