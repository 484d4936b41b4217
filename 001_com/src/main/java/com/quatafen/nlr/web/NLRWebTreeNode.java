/*
 * Wraps configuration objects for a natural-language report as JSON nodes for a web tree, keeping
 * all visible state in the JSON keys "name", "type", "icon" and "children" plus the nodeType and
 * constType fields. The constructor turns the wrapped object into a type code and display name,
 * then setName and setType run in that order because setType calls setIcon, which reads "name" to
 * choose an icon URL. setColorIcon can afterwards replace the icon with a generated colour swatch,
 * stored as GIF bytes in GraphPool and addressed through a servlet URL. addChildren builds the
 * tree by appending nodes to a lazily created "children" array.
 */
package com.quatafen.nlr.web;

import com.brirotec.report.view.html.GraphPool;
import com.quatafen.common.ImageUtils;
import com.quatafen.common.StringUtils;
import com.quatafen.nlr.config.ConstWord;
import com.quatafen.nlr.config.DataSetWord;
import com.quatafen.nlr.config.EnumItem;
import com.quatafen.nlr.config.FieldWord;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.FunctionWord;
import com.quatafen.nlr.config.Method;
import com.quatafen.nlr.config.MethodParam;
import com.quatafen.nlr.config.ParamWord;
import com.quatafen.nlr.config.Parameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web树形结构的节点,实际上是对一个JSONObject的封装
 *
 */
public class NLRWebTreeNode extends JSONObject{
    //节点类型
    public static final byte TYPE_STRING = 0;
    /**
     * Type codes written to the "type" key; setIcon switches on them to pick an icon file.
     */
    public static final byte TYPE_FUNCTION = 1;
    public static final byte TYPE_PARAM = 2;
    public static final byte TYPE_CONST = 3;
    public static final byte TYPE_DATA_SET_WORD = 6;
    public static final byte TYPE_FIELD_WORD = 7;
    public static final byte TYPE_METHOD = 11;
    public static final byte TYPE_METHOD_PARAM = 12;
    public static final byte TYPE_FORMAT = 13;
    public static final byte TYPE_FORMAT_STR = 14;
    
    /**
     * Only CONST_TYPE_COLOR is tested, in setIcon, where it skips the constant icon table.
     */
    public static final byte CONST_TYPE_DEFAULT = 21;
    public static final byte CONST_TYPE_COLOR = 22;
    public static final byte CONST_TYPE_FORMAT = 23;
    
    /**
     * Kept equal to the "type" key by setType.
     */
    byte nodeType;//节点类型
    byte constType = CONST_TYPE_DEFAULT;

    /**
     * Web树形结构的节点
     * @param data 可能是Function,Parameter,ConstWord
     */
    public NLRWebTreeNode(Object data) {
        String name = "";
        // The instanceof checks run in order and the first match wins; a Function with no function
        // words falls back to its id.
        if (data instanceof Function) {
            nodeType = TYPE_FUNCTION;
            Function f = (Function) data;
            List<FunctionWord> fwl = f.getFunctionWordList();
            if (fwl != null && fwl.size() > 0) {
                name = fwl.get(0).getName();
            } else {
                name = f.getId();
            }
        } else if (data instanceof Parameter) {
            nodeType = TYPE_PARAM;
            name = getParameterName(data);
        } else if (data instanceof ConstWord) {
            nodeType = TYPE_CONST;
            name = ((ConstWord) data).getName();
        } else if (data instanceof Method) {
            nodeType = TYPE_METHOD;
            name = ((Method) data).getMethodWordName();
        } else if (data instanceof MethodParam) {
            nodeType = TYPE_METHOD_PARAM;
            name = ((MethodParam) data).getId();
        } else if (data instanceof DataSetWord) {
            nodeType = TYPE_DATA_SET_WORD;
            name = ((DataSetWord) data).getName();
        } else if (data instanceof FieldWord) {
            nodeType = TYPE_FIELD_WORD;
            name = ((FieldWord) data).getName();
        } else {
            // Any other object shows its toString text; a null argument matches no branch and
            // throws a NullPointerException here.
            nodeType=TYPE_STRING;
            name = data.toString();
        }
        // Must come before setType, because setIcon reads "name" and org.json's getString throws
        // when the key is missing.
        setName(name);
        setType(nodeType);
    }
    
    public void setName(String name){
        put("name", name);
    }
    
    public void setType(byte type){
        this.nodeType=type;
        put("type", type);
        // The icon is recomputed on every call, overwriting any swatch set earlier by
        // setColorIcon.
        setIcon();
    }

    /**
     * Acts only when the parent's name contains the foreground or background word, and needs the
     * parent to have a "name" key. The enum value is parsed as a packed ARGB int, e.g. "-65536" is
     * 0xFFFF0000, opaque red. A parse or image failure is swallowed and the existing icon is kept.
     */
    public void setColorIcon(NLRWebTreeNode parent,ConstWord cw,String appmap){//设置颜色中的icon
        String pname = parent.getString("name");
        if(pname.indexOf("前景")>=0 || pname.indexOf("背景")>=0){
            EnumItem ei = cw.getEnumItem();
            String value = ei.getValue();
            if(StringUtils.isValidString(value)){
            	try {
					int color = Integer.parseInt(value);
        			byte[] bb = createColorImage(color);
        			// The swatch bytes are stored under a fresh id, and the icon URL passes that
        			// id to reportServlet under the appmap prefix.
        			String graphId = GraphPool.createParamsId();
        			GraphPool.put(graphId, bb);
	                String icon = appmap+"/reportServlet?action=9&graphId="+graphId;
	                put("icon", icon);
            	} catch (Exception e) {
            		
            	}
            }
        }
    }
    
    public void addChildren(NLRWebTreeNode node){
        JSONArray children=null;
        try {
            // getJSONArray throws when the key is missing or not an array; the catch turns either
            // case into null so a new array is created.
            children=getJSONArray("children");
        } catch (Throwable e) {
        }
        if(children==null){
            children=new JSONArray();
            put("children",children);
        }
        // Children keep call order and the same node may be added twice.
        children.put(node);
    }
    
    /**
     * Parameter ids whose omittable name is shown in parentheses rather than with the trailing
     * note.
     */
    public final static String CAN_OMIT_PARAM[]={"前景色","颜色","水平对齐","纵向对齐","跨行计算","汇总计算","排序"};
    
    /**
     * Builds the label from the parameter's words joined by commas, e.g. words 列 and 列向 give
     * "列,列向", which setIcon matches exactly. With no words the id is used. If the name may be
     * omitted, ids in CAN_OMIT_PARAM get "(label)" and all others get the suffix " (参数名可省略)". A
     * non-Parameter argument throws ClassCastException at the cast.
     */
    public String getParameterName(Object data){
        String nodeName;
        Parameter param = (Parameter) data;
        List<ParamWord> list = param.getParamWordList();
        if (list == null || list.isEmpty()) {
            nodeName = param.getId();
        } else {
            StringBuffer buf = new StringBuffer();
            for (ParamWord word : list) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(word.getName());
            }
            nodeName = buf.toString();
        }
        boolean canOmit=false;
        if (param.canOmitParamName()) {//能省略
            String paramId = param.getId();
            for(String pid:CAN_OMIT_PARAM){
                if(pid.equals(paramId)){
                    canOmit=true;
                    break;
                }
            }
            if(canOmit){
                nodeName="("+nodeName+")";
            }else{
                nodeName += " (参数名可省略)";
            }
        }
        return nodeName;
    }
    
    
    public void setIcon() {
        String url = "../img/nlrtree/";
        String name=getString("name");
        // Only an annotation starting after the first character is cut, e.g. "字号 (参数名可省略)" becomes
        // "字号"; then parentheses are stripped so "(前景色)" becomes "前景色".
        int pos=name.indexOf(" (");
        if(pos>0){//分支节点可能会有此注释
            name=name.substring(0,pos).trim();
        }
        name=StringUtils.replace(name,"(", "");
        name=StringUtils.replace(name,")","");
        // Within each case the first matching test wins, so order matters: a parameter name
        // containing both 改名 and 删除 gets the rename icon. Many tests are substring matches, while
        // others need the exact name.
        switch (nodeType) {
        case TYPE_FUNCTION:
            if (name.indexOf("计算") >= 0) {
                url += "m_celcompute.gif";
            } else if (name.equals("外观")) {
                url += "m_chart.gif";
            } else if (name.equals("数据")) {
                url += "m_datasource.gif";
            } else if (name.equals("改名")) {
                url += "m_rename.gif";
            } else if (name.equals("删除")) {
                url += "m_delete.gif";
            } else {
                url += "treeview.gif";
            }
            break;
        case TYPE_PARAM:
            if (name.indexOf("斜体") >= 0) {
                url += "t_italic.gif";
            } else if (name.indexOf("粗体") >= 0) {
                url += "t_bold.gif";
            } else if (name.indexOf("下划线") >= 0) {
                url += "t_underline.gif";
            } else if (name.equals("对齐")) {
                url += "t_center.gif";
            } else if (name.indexOf("前景") >= 0 || name.indexOf("颜色") >= 0) {
                url += "m_background.gif";
            } else if (name.indexOf("背景") >= 0) {
                url += "m_background.gif";
            } else if (name.indexOf("文本旋转角度") >= 0) {
                url += "m_reopen.gif";
            } else if (name.indexOf("缩进") >= 0) {
                url += "indent.gif";
            } else if (name.indexOf("显示格式") >= 0) {
                url += "m_drill.gif";
            } else if (name.equals("文件或语句")) {
                url += "m_export.excel.gif";
            } else if (name.equals("数据集名称")) {
                url += "m_dataset.gif";
            } else if (name.equals("数据")) {
                url += "m_datasource.gif";
            } else if (name.equals("合计") || name.equals("汇总") || name.equals("补充汇总")) {
                url += "aggregate.gif";
            } else if (name.equals("显示明细")) {
                url += "m_display.gif";
            } else if (name.equals("标题方向")) {
                url += "m_extend.gif";
            } else if (name.equals("列,列向")) {
                url += "m_col.gif";
            } else if (name.indexOf("范围内") >= 0) {
                url += "colrange.gif";
            } else if (name.equals("跨行方式")) {
                url += "rowcalc.gif";
            } else if (name.indexOf("命名为") >= 0) {
                url += "treecompute.gif";
            } else if (name.equals("添加")) {
                url += "m_addrow.gif";
            } else if (name.equals("过滤")) {
                url += "m_filter.gif";
            } else if(name.indexOf("排序")>=0) {
                url+="m_sort.gif";
            } else if(name.indexOf("可视")>=0) {
                url+="visable.gif";
            } else if(name.equals("字体")) {
                url+="m_font.gif";
            } else if(name.indexOf("字大小")>=0 ||name.indexOf("字号")>=0) {
                url+="fontsize.gif";
            } else if (name.equals("分页")) {
                url += "m_plot.gif";
            } else if (name.equals("目标位置")) {
                url += "binsearch.gif";
            } else if (name.indexOf("左表头") >= 0 || name.indexOf("上表头") >= 0) {
                    url += "m_report.gif";
            } else if (name.indexOf("改名") >= 0) {
                url += "m_rename.gif";
            } else if (name.indexOf("删除") >= 0) {
                url += "m_delete.gif";
            } else {
                url += "treeparam.gif";
            }
            break;
        case TYPE_CONST:
            // Leaves url as the bare directory, which is still stored as "icon" below, so a colour
            // constant needs setColorIcon afterwards to get a usable image.
            if(constType==CONST_TYPE_COLOR){//color的icon单独处理
                break;
            }
            if (name.indexOf("左对齐") >= 0) {
                url += "t_left.gif";
            } else if (name.indexOf("右对齐") >= 0) {
                url += "t_right.gif";
            } else if (name.indexOf("中对齐") >= 0) {
                url += "t_center.gif";
            } else if (name.indexOf("两端对齐") >= 0) {
                url += "t_both.gif";
            } else if (name.indexOf("分散对齐") >= 0) {
                url += "t_both.gif";
            } else if (name.indexOf("靠上") >= 0) {
                url += "v_t.gif";
            } else if (name.indexOf("纵向居中") >= 0) {
                url += "v_h.gif";
            } else if (name.indexOf("靠下") >= 0) {
                url += "v_b.gif";
            } else {
                url += "treecolumn.gif";
            }
            break;
        case TYPE_STRING:
            url += "treefolder.gif";
            break;
        case TYPE_DATA_SET_WORD:
            url += "treetable.gif";
            break;
        case TYPE_FIELD_WORD:
            url += "tree4.gif";
            break;
        case TYPE_FORMAT:
            url += "treecolumn.gif";
            break;
        case TYPE_FORMAT_STR:
            url += "tree4.gif";
            break;
        case TYPE_METHOD:
            url += "m_dataset.gif";
            break;
        case TYPE_METHOD_PARAM:
            url += "treeparam.gif";
            break;
        }
        // A type code with no case, such as one passed directly to setType, also stores the bare
        // directory path.
        put("icon", url);
    }
    
    /**
     * Shared by all nodes and threads and keyed by Color value, so equal colours reuse one image;
     * entries are never removed here.
     */
    private static Map<Color,byte[]> colorCache = Collections.synchronizedMap(new HashMap<>());
    //创建颜色的icon
    private byte[] createColorImage(int intColor){
    	Color color = int2Color(intColor);
    	byte[] ii = colorCache.get(color);
    	// A cached null from a failed encoding counts as a miss, so the image is drawn again.
    	if(ii!=null) {
    		return ii;
    	}
        // Draws a 16x16 swatch: a 14x14 fill inside the border, brighter 12x3 and 3x12 strips
        // along the top and left edges, and a one-pixel black outline from 0 to 15.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
        g2d.setColor(color);
        g2d.fillRect(1,1,14,14);
        g2d.setColor(color.brighter());
        g2d.fillRect(1, 1, 12, 3);
        g2d.fillRect(1, 1, 3, 12);
        g2d.setColor(Color.BLACK);
        g2d.drawRect(0, 0, 15, 15);
        g2d.dispose();

        ImageIcon icon = new ImageIcon(image);
        
		byte[] bb = null;
		try {
			// Encoding errors are swallowed, leaving bb null, and that null is what is cached and
			// returned.
			bb = ImageUtils.writeGIF(icon.getImage());
		} catch (Throwable e) {
		}
		colorCache.put(color,bb);
		return bb;
    }
    
    /**
     * Unpacks the int as alpha, red, green and blue bytes from high to low, e.g. 0x80FF0000 gives
     * a=128, r=255, g=0, b=0. A value with no alpha bits, such as 255, gives alpha 0 and so a
     * fully transparent colour.
     */
    public Color int2Color(int argb) {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = (argb >> 0) & 0xff;
        return new Color(r, g, b,a);
    }
}
