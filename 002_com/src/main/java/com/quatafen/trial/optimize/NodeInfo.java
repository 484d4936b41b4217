/*
 * Mutable holder for one node's expression, its short and full class names, and two name-keyed
 * maps of VarItem entries for local and node variables. toString returns the expression, so it is
 * null until setExp is called.
 */
package com.quatafen.trial.optimize;

import com.quatafen.compile.VarItem;

import java.util.HashMap;

class NodeInfo {
    private String exp;
    private String className;
    private String fullClassName;
    private HashMap<String, VarItem> localVars = new HashMap<>();
    private HashMap<String, VarItem> nodeVars = new HashMap<>();

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public HashMap<String, VarItem> getLocalVars() {
        return localVars;
    }

    public void setLocalVars(HashMap<String, VarItem> localVars) {
        this.localVars = localVars;
    }

    public HashMap<String, VarItem> getNodeVars() {
        return nodeVars;
    }

    public void setNodeVars(HashMap<String, VarItem> nodeVars) {
        this.nodeVars = nodeVars;
    }

    public NodeInfo() {
    }

    /**
     * Keeps the first VarItem registered under a name and ignores later items with the same name
     * rather than replacing it, unlike the setters, which swap the whole map.
     */
    public void addLocalVar(VarItem var) {
        String name = var.getName();
        if (!localVars.containsKey(name)) {
            localVars.put(name, var);
        }
    }

    public void addNodeVar(VarItem var) {
        String name = var.getName();
        if (!nodeVars.containsKey(name)) {
            nodeVars.put(name, var);
        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    @Override
    public String toString() {
        return this.exp;
    }
}
