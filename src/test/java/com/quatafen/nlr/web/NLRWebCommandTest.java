package com.quatafen.nlr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.quatafen.nlr.cmd.Command;
import com.quatafen.nlr.cmd.FunctionInfo;
import com.quatafen.nlr.cmd.ParamInfo;
import com.quatafen.nlr.config.ConfigUtils;
import com.quatafen.nlr.config.LexiconConfig;

/**
 * NLRWebCommand.command stops at the licence point (7); the steps after that check run here on
 * the example lexicon examples/nlq/format.nlr: the given fields become the data set ds1, and the
 * command gives the functions with their parameters.
 */
public class NLRWebCommandTest {
	private static String behindTheCheck(String text, String fields) throws Exception {
		LexiconConfig lc = ConfigUtils.readLexiconConfig("examples/nlq/format.nlr");
		Map<String, List<String>> ds = new HashMap<String, List<String>>();
		ds.put("ds1", Arrays.asList(fields.split(",")));
		lc.setDataSetWordList(ConfigUtils.getDataSetWordList(ds));
		StringBuilder sb = new StringBuilder();
		for (FunctionInfo fi : new Command(lc.prepare(), text).analyze()) {
			sb.append(fi.getFunction().getId());
			for (ParamInfo p : fi.getParamList()) {
				sb.append(' ').append(p.getParamName()).append('=').append(p.getParamValue());
			}
			sb.append(';');
		}
		return sb.toString();
	}

	@Test
	public void commandGivesTheFunctionIds() throws Exception {
		try {
			NLRWebCommand.command("examples/nlq/format.nlr", "背景 红色", "金额,数量");
			fail("the command ran without the licence point");
		} catch (Exception e) {
			assertEquals("没有“汉语查询”的权限。", e.getMessage());
		}
		assertEquals("setBackColor color=red;", behindTheCheck("背景 红色", "金额,数量"));
		assertEquals("setFontSize size=12;", behindTheCheck("字号 大小 12", "金额,数量"));
		assertEquals("sortBy field=金额;", behindTheCheck("排序 按 金额", "金额,数量"));
		// Without a function word every function that takes the value is a candidate.
		assertEquals("setBackColor color=blue;setForeColor color=blue;", behindTheCheck("蓝色", "金额"));
		// A field that is not among the given fields is no value.
		assertEquals("", behindTheCheck("排序 按 单价", "金额,数量"));
	}

	@Test
	public void anEmptyCommandGivesNoFunction() throws Exception {
		assertEquals("", behindTheCheck(" ", "金额,数量"));
	}
}
