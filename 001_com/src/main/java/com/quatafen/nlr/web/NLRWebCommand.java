/*
 * Runs one natural-language command against a lexicon read from an nlr file and encodes the
 * recognized functions and their parameters as a single delimited string. An optional field list
 * swaps the configured data sets for one built-in data set before the lexicon is prepared.
 */
package com.quatafen.nlr.web;

import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.nlr.cmd.Command;
import com.quatafen.nlr.cmd.CommandException;
import com.quatafen.nlr.cmd.FunctionInfo;
import com.quatafen.nlr.cmd.ParamInfo;
import com.quatafen.nlr.config.ConfigUtils;
import com.quatafen.nlr.config.DataSetWord;
import com.quatafen.nlr.config.FieldWord;
import com.quatafen.nlr.config.Lexicon;
import com.quatafen.nlr.config.LexiconConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 自然语言的Web 命令
 *
 */
public class NLRWebCommand {
	/**
	 * 执行自然语言的指令
	 * 
	 * @param nlrFile nlr文件路径
	 * @param cmdStr 指令字符串
	 * @param fs 字段集合，逗号分隔
	 * @return 处理后的指令字符串
	 */
	public static String command(String nlrFile, String cmdStr, String fs)
			throws Exception {

		// Nothing is read unless ExtCellSet.getFunctionPoint(7) returns true.
		if (!ExtCellSet.getFunctionPoint(7)) {
			throw new Exception("没有“汉语查询”的权限。");
		}
		LexiconConfig lexiconConfig = ConfigUtils.readLexiconConfig(nlrFile);

		// A non-empty fs replaces the data set words with one data set ds1 holding a field word
		// per comma-separated name, e.g. "a,b" gives fields a and b.
		if (fs != null && fs.length() > 0) {
			String[] fieldNames = fs.split(",");
			// 设置内部数据集
			List<DataSetWord> dataSetWordList = new ArrayList<DataSetWord>();
			DataSetWord dataSetWord = new DataSetWord();
			dataSetWord.setName("ds1");
			dataSetWord.setDataSetName("ds1");
			List<FieldWord> fieldWordList = new ArrayList<FieldWord>();
			dataSetWord.setFieldWordList(fieldWordList);
			dataSetWordList.add(dataSetWord);
			for (int i = 0; i < fieldNames.length; i++) {
				FieldWord fieldWord = new FieldWord();
				fieldWord.setDataSetName("ds1");
				fieldWord.setFieldName(fieldNames[i]);
				fieldWord.setName(fieldNames[i]);
				fieldWordList.add(fieldWord);
			}
			lexiconConfig.setDataSetWordList(dataSetWordList);
		}

		Lexicon lexicon = lexiconConfig.prepare();

		Command cmd = null;
		List<CommandException> errors = null;
		List<FunctionInfo> funcs = null;
		String r = "";
		try {
			cmd = new Command(lexicon, cmdStr);

			funcs = cmd.analyze();
			errors = cmd.getErrorList();

			// 调用函数
			for (int i = 0; i < funcs.size(); i++) {
				FunctionInfo fi = funcs.get(i);
				if (i > 0)
					r += "<;>";
				r += fi.getFunction().getId();
				List<ParamInfo> paramList = fi.getParamList();

				String names = "";
				String values = "";
				for (int j = 0; j < paramList.size(); j++) {
					if (j > 0) {
						names += "<,>";
						values += "<,>";
					}
					names += paramList.get(j).getParamName();
					values += paramList.get(j).getParamValue();
				}
				r += "<:>" + names + "<:>" + values;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return r.length() == 0 ? "NoResult" : r;
	}

	public static void main(String[] args) throws Exception {
		String r = NLRWebCommand.command("e:/download/ide.nlr", "红色 背景 蓝色", "");
		System.out.println(r);
	}
}
