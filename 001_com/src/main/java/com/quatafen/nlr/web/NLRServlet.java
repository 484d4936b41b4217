/*
 * Serves two plain-text actions. getTreeData loads the lexicon configuration from a path inside
 * the webapp into static fields and returns the function tree as JSON. splitCmd returns the
 * comma-joined names of the candidate words just before a cursor position, using the lexicon
 * loaded by an earlier getTreeData; until then the lexicon passed on is null.
 */
package com.quatafen.nlr.web;

import com.quatafen.nlr.cmd.Command;
import com.quatafen.nlr.cmd.Unit;
import com.quatafen.nlr.config.ConfigUtils;
import com.quatafen.nlr.config.ConstWord;
import com.quatafen.nlr.config.DataSetWord;
import com.quatafen.nlr.config.FieldWord;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.FunctionWord;
import com.quatafen.nlr.config.Lexicon;
import com.quatafen.nlr.config.LexiconConfig;
import com.quatafen.nlr.config.MethodWord;
import com.quatafen.nlr.config.ParamWord;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.config.Word;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WEB 服务：自然语言查询
 *
 */
public class NLRServlet extends HttpServlet {

	/**
	 * Shared by all instances and requests; written only under the class lock in service and read
	 * without it by getPrevWordList.
	 */
	private static volatile LexiconConfig lexiconConfig;
	private static volatile Lexicon lexicon;

	/**
	 * 处理请求的方法
	 * 
	 * @param request
	 * @param response
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter pw = response.getWriter();
		ServletContext application = getServletContext();
		String action = request.getParameter("action");

		try {
			if ("getTreeData".equals(action)) {
				String nlrFile = request.getParameter("nlrFile");
				nlrFile = getRealPathInApp(application, nlrFile);
				// The null check under the lock loads the lexicon once; later getTreeData calls
				// reuse it and ignore their nlrFile value.
				synchronized (NLRServlet.class) {
					if(lexicon == null) {
						lexiconConfig = ConfigUtils.readLexiconConfig(nlrFile);
						lexicon = lexiconConfig.prepare();
					}
				}
				NLRWebTree tree = new NLRWebTree(lexiconConfig, request);
				
				pw.print(tree.generateTreeData().toString());
			}else if("splitCmd".equals(action)){
				String cmd = request.getParameter("cmd");
				int pos = Integer.parseInt(request.getParameter("pos"));
				List<Word> list= getPrevWordList(cmd, pos);
				if(list == null) list = new ArrayList<Word>();
				StringBuffer sb = new StringBuffer();
				for(Word w:list){
					if(sb.length()>0)sb.append(",");
					sb.append(w.getName());
				}
				pw.print(sb.toString());
			}
		} catch (Throwable th) {
			// Any failure, such as a missing or non-numeric pos, is answered in the body with an
			// error: prefix, not an HTTP status.
			String msg = th.getMessage();
			pw.print("error:" + msg);
		}
	}
	
	/**
	 * Rejects paths whose canonical form, with .. segments and links resolved, lies outside the
	 * webapp root. The separator suffix stops a sibling such as /srv/app2 passing for root
	 * /srv/app. When the container gives no real path, the null is returned unchecked.
	 */
	private static String getRealPathInApp(ServletContext application,
			String path) throws IOException {
		String realPath = application.getRealPath(path);
		String root = application.getRealPath("/");
		if (realPath == null || root == null) {
			return realPath;
		}
		String canonicalRoot = new File(root).getCanonicalPath();
		String canonicalPath = new File(realPath).getCanonicalPath();
		String prefix = canonicalRoot.endsWith(File.separator) ? canonicalRoot
				: canonicalRoot + File.separator;
		if (!canonicalPath.equals(canonicalRoot)
				&& !canonicalPath.startsWith(prefix)) {
			throw new IOException("Invalid file path: " + path);
		}
		return realPath;
	}

	/**
	 * Returns null when the command splits into no units or pos is at or before the first unit's
	 * start; the function context is the last FunctionWord of the first unit.
	 */
	public List<Word> getPrevWordList(String commandStr,int pos){
		Command command = new Command(lexicon, commandStr);
		Unit[] units = command.splitSentence(commandStr);
		if( units == null || units.length == 0 ) {
			return null;
		}
		int size = units.length;
		Unit unit;
		Word word;
		FunctionWord funcWord = null;
		
		unit = units[0];
		if( unit != null ){
			for( int i = 0; i < unit.getWordCount(); i++ ){
				word = unit.getWord(i);
				if( word instanceof FunctionWord ){
					funcWord = (FunctionWord)word;
				}
			}
		}
		
		List<Word> wordList = new ArrayList<Word>();
		
		// 取位置pos之前的那个单元
		Unit preUnit = null;
		// E.g. units starting at 0, 5 and 9 with pos 7: the third unit is the first starting at or
		// after 7, so preUnit is the second; with pos 20 none qualifies and the last unit is used.
		for( int i = 0; i < size; i++ ){
			unit = units[i];
			if( unit.getStartPos() < pos ){
				continue;
			}else{
				if( i > 0 ){
					preUnit = units[i - 1];
				}else{
					return null;
				}
				break;
			}
		}
		if( preUnit == null ){
			preUnit = units[size - 1];
		}
		if( preUnit == null ) return null;
		for( int i = 0; i < preUnit.getWordCount(); i++ ){
			word = preUnit.getWord(i);
			if( funcWord == null ){
				if( isCandidateWord(word) ){
					wordList.add(word);
				}
			}else{
				// A later FunctionWord replaces the context, and a ParamWord is kept only when its
				// parameter's function has the same non-null ID.
				if( word instanceof FunctionWord ){
					funcWord = (FunctionWord)word;
					wordList.add(word);
				}else if( word instanceof ParamWord ){
					ParamWord paramWord = (ParamWord)word;
					Parameter param = paramWord.getParameter();
					if( param != null ){
						//函数相同则添加
						Function paramFunc = param.getFunction();
						Function wordFunc = funcWord.getFunction();
						if( paramFunc != null && wordFunc != null ){
							if( paramFunc.getId() != null && wordFunc.getId() != null ){
								if( paramFunc.getId().equals(wordFunc.getId()) ){
									wordList.add(word);
								}
							}
						}
					}
				}else if( isCandidateWord(word) ){
					wordList.add(word);
				}
			}
		}
		if( funcWord != null ){
			//添加函数
			if( !wordList.contains(funcWord) ){
				if( wordList.isEmpty() ){
					wordList.add(funcWord);
				}else{
					wordList.add(0, funcWord);
				}
			}
		}
		return wordList;
	}
	
	private boolean isCandidateWord(Word word){
		return word instanceof FunctionWord ||
			   word instanceof ParamWord ||
			   word instanceof ConstWord||
			   word instanceof MethodWord ||
			   word instanceof DataSetWord ||
			   word instanceof FieldWord;
	}

}
