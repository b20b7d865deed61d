/*
 * Stand-in for Chaquopy's PyObject: a module name, or a value that the python3 child returned
 * as JSON. Only the members StudioActivity calls.
 */
package com.chaquo.python;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PyObject {
    private final Python python;
    private final String module;
    private final Object value;

    PyObject(Python python, String module, Object value) {
        this.python = python;
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, null, python.call(module, name, args));
    }

    public List<PyObject> asList() {
        var items = (JSONArray) value;
        var list = new ArrayList<PyObject>();
        for (int i = 0; i < items.length(); i++) list.add(new PyObject(python, null, items.opt(i)));
        return list;
    }

    @Override
    public String toString() {
        return module != null ? module : String.valueOf(value);
    }
}
