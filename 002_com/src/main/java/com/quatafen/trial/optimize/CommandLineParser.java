/*
 * Parses a semicolon-separated directive string into code snippets and per-variable type
 * declarations, all inside the constructor. Carriage returns and newlines are deleted first, so
 * text broken across lines is joined with no separator. Each segment is then routed by its
 * content: "-code" segments feed codes, while "-type" segments and bare "names:type" segments fill
 * variableTypes. Both type parsers map a type word to the same numeric code and take table column
 * names from getColumns.
 */
package com.quatafen.trial.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLineParser {
    private List<String> cells = new ArrayList<String>();
    private List<String> codes = new ArrayList<String>();
    /**
     * Keyed by variable name. A later declaration of the same name replaces the earlier one,
     * because both parsers use put.
     */
    private Map<String, ParamType> variableTypes = new ConcurrentHashMap<String, ParamType>();

    public CommandLineParser(String input) {
        input = input.replaceAll("\r", "");
        input = input.replaceAll("\n", "");
        String[] lines = input.split(";");
        for (String line : lines) {
            if (line == null) continue;
            // "-code" is tested before "-type", so a segment containing both is treated only as
            // code. Segments matching neither rule, including any bare segment with a "(", are
            // dropped.
            if (line.indexOf("-code") != -1) {
                parseCode(line);
            } else if (line.indexOf("-type") != -1) {
                parseType2(line);
            } else {
                if (line.contains(":") && !line.contains("(")) {
                    parseType(line);
                }
            }
        }
    }

    public List<String> getCells() {
        return cells;
    }

    public void setCells(List<String> cells) {
        this.cells = cells;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public Map<String, ParamType> getVariableTypes() {
        return variableTypes;
    }

    public void setVariableTypes(Map<String, ParamType> variableTypes) {
        this.variableTypes = variableTypes;
    }

    /**
     * Only the first quoted string after "-code " in a segment is kept. The input has already been
     * split on ';', so a snippet containing a semicolon loses its closing quote and matches
     * nothing.
     */
    private void parseCode(String line) {
        // 使用正则表达式引号中的内容
        String pattern = "-code \"([^\"]*)\"";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(line);
        if (matcher.find()) {
            codes.add(matcher.group(1));
        }
    }

    /**
     * Takes the text between the first '{' and the first '}' and splits it on commas without
     * trimming, so "table{x, y}" gives "x" and " y".
     */
    private static String[] getColumns(String input) {
        int startIndex = input.indexOf("{");
        int endIndex = input.indexOf("}");
        if (startIndex == -1 || endIndex == -1 || startIndex >= endIndex) {
            throw new IllegalArgumentException("输入字符串格式错误，'{' 和 '}' 不匹配。");
        }
        String columnsStr = input.substring(startIndex + 1, endIndex);
        return columnsStr.split(",");
    }

    private void parseType(String line) {
        String[] parts = line.split(":");
        // Only an exact name:type pair is handled, so "a:table{b:c}" splits into three parts and
        // is ignored. For "a,b:int", both a and b get code 1, and names are not trimmed.
        if (parts.length == 2) {
            String type = parts[1];
            String[] columns = null;
            if (type.startsWith("table{") && type.indexOf("}") != -1) {
                columns = getColumns(type);
                type = "table";
            }
            String[] variableNames = parts[0].split(",");
            for (String variableName : variableNames) {
                Integer typeCode = Integer.MAX_VALUE;
                if (type.equals("int")) typeCode = 1;
                else if (type.equals("long")) typeCode = 2;
                else if (type.equals("double")) typeCode = 3;
                else if (type.equals("float")) typeCode = 3;
                else if (type.equals("bool") || type.equals("boolean")) typeCode = 4;
                else if (type.equals("table")) typeCode = 5;
                ParamType paramType = new ParamType(typeCode, variableName, columns);
                variableTypes.put(variableName, paramType);
            }
        }
    }

    private void parseType2(String line) {
        // 使用正则表达式解析类型命令
        String pattern = "-type ([^:]+):([^:]+)";
        // Both groups stop at a colon and the type runs to the end of the segment. For "-type a,
        // b:table{x,y}" this gives keys "a" and "b" with code 5 and columns x,y. A trailing space
        // after the type leaves Integer.MAX_VALUE.
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(line);

        if (matcher.find()) {
            String variablesStr = matcher.group(1);
            String type = matcher.group(2);
            String[] columns = null;
            if (type.startsWith("table{") && type.indexOf("}") != -1) {
                columns = getColumns(type);
                type = "table";
            }
            // As in parseType, "table" gets code 5; unknown types stay Integer.MAX_VALUE.
            Integer typeCode = Integer.MAX_VALUE;
            if (type.equals("int")) typeCode = 1;
            else if (type.equals("long")) typeCode = 2;
            else if (type.equals("double")) typeCode = 3;
            else if (type.equals("float")) typeCode = 3;
            else if (type.equals("bool") || type.equals("boolean")) typeCode = 4;
            else if (type.equals("table")) typeCode = 5;

            String[] variables = variablesStr.split(",");
            for (String variable : variables) {
                ParamType paramType = new ParamType(typeCode,variable, columns);
                // Only the map key is trimmed; the ParamType receives the name as split.
                variableTypes.put(variable.trim(), paramType);
            }
        }
    }

}
