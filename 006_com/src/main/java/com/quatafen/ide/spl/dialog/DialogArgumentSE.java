/*
 * Extends the parameter dialog with a paste button that writes clipboard text into column 2 of the
 * selected parameter row. Text with no newline or tab is stored as a plain string. Any other text
 * goes through E.transposeString, and each string cell of each row sequence is then converted by
 * Variant.parse. An empty clipboard or a missing row selection shows a message and leaves the
 * table unchanged.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.fn.E;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.DialogArgument;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.util.Variant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * 参数对话框，增加了从剪贴板粘贴引用的按钮
 *
 */
public class DialogArgumentSE extends DialogArgument{

	private static final long serialVersionUID = 1L;
			
	/**
	 * 构造函数
	 */
	public DialogArgumentSE() {
		initSE();
	}
	
	private void initSE(){
		jBExcelPaste.setToolTipText(EXCEL_TIP);
		jBExcelPaste.setMnemonic('E');
		jBExcelPaste.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String str = GM.clipBoard(false);
				if (!StringUtils.isValidString(str)) {
					GM.messageDialog(DialogArgumentSE.this, mm.getMessage("dialogargument.excelpasteempty")); //剪贴板中内容不能为空
					return;
				}
				
				int row = paraTable.getSelectedRow();
				if(row<0){
					GM.messageDialog(DialogArgumentSE.this, mm.getMessage("dialogargument.excelpastenorow")); //请选择要粘贴引用的行。
					return;
				}
				
				try {
					// Commits any cell still being edited, so the editor cannot overwrite the
					// pasted value afterwards.
					paraTable.acceptText();
					Object val;
					if(str.indexOf('\n')<0&&str.indexOf('\t')<0){
						val = str;//单个输入值，按字符串处理。
					}else{
						val = E.transposeString(str, true, false);
						if(val instanceof Sequence){
							Sequence seq= (Sequence) val;
							int len=seq.length();
							for(int i=1;i<=len;i++){
								Object rowData = seq.get(i);
								if(rowData instanceof Sequence){
									Sequence rowSeq = (Sequence) rowData;
									int rowLen= rowSeq.length();
									for(int c=1;c<=rowLen;c++){
										Object data = rowSeq.get(c);
										if(data!=null&&data instanceof String){
											// Each string cell is replaced in place by its parsed
											// value; cells that are not strings are left as they
											// are.
											data = Variant.parse((String) data);
											rowSeq.set(c, data);
										}
									}
								}
							}
						}
					}

					paraTable.data.setValueAt(val, row, 2);
				} catch (Exception ex) {
					GM.showException(DialogArgumentSE.this, ex);
				}				
			}
			
		});
		
		// Puts the button at index 8 of the button panel and an empty label at index 9.
		jPButton.add(jBExcelPaste,8);
		jPButton.add(new JLabel(),9);//增加两个预留位置
	}
	
	/**
	 * Field initializers run before the constructor body, so the button and mm's text exist by the
	 * time initSE wires them.
	 */
	private JButton jBExcelPaste = new JButton(mm.getMessage("dialogargument.excelpaste")); //粘贴引用
	private static final String EXCEL_TIP = IdeCommonMessage.get().getMessage("dialogargument.exceltip");
	
}
