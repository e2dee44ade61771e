/*
 * A Swing table model whose rows are objects that can be fetched, inserted or appended, and whose
 * column names convert to and from model names.
 */
package com.bridarix.ui;

import javax.swing.table.TableModel;

public interface ObjectTableModel extends TableModel {
    Object getObject(int row);
    void insertObject(Object obj, int row);
    void addObject(Object obj);
    Object getColumnUserObject(int columnIndex);
    String modelNameToName(String modelName);
    String nameToModelName(String name);
    DefaultObjectTableModel.ObjectMapMethod getMapMethod();
    int nameToColumnIndex(String name);
}
