package com.bridarix.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * {@link ObjectTableModel} over a list of row objects. Each column has a display name, a model
 * name and a class; a cell is read from its row object, a {@link Map}, by the column's model name.
 */
public class DefaultObjectTableModel extends AbstractTableModel implements ObjectTableModel {
    private static final long serialVersionUID = -4121862563431727340L;

    /**
     * How a row object yields the value of a column: MAP reads map.get(modelName).
     */
    public enum ObjectMapMethod {
        MAP
    }

    private final List<Object> rows = new ArrayList<>();
    private final String[] names;
    private final String[] modelNames;
    private final Class<?>[] classes;
    private final ObjectMapMethod mapMethod;

    /**
     * names, modelNames and classes are parallel by column index.
     */
    public DefaultObjectTableModel(String[] names, String[] modelNames, Class<?>[] classes, ObjectMapMethod mapMethod) {
        this.names = names;
        this.modelNames = modelNames;
        this.classes = classes;
        this.mapMethod = mapMethod;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return names.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return names[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return classes[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return ((Map<?, ?>) rows.get(rowIndex)).get(modelNames[columnIndex]);
    }

    @Override
    public Object getObject(int row) {
        return rows.get(row);
    }

    @Override
    public void insertObject(Object obj, int row) {
        rows.add(row, obj);
        fireTableRowsInserted(row, row);
    }

    @Override
    public void addObject(Object obj) {
        insertObject(obj, rows.size());
    }

    /**
     * The user object of a column is its model name.
     */
    @Override
    public Object getColumnUserObject(int columnIndex) {
        return modelNames[columnIndex];
    }

    @Override
    public String modelNameToName(String modelName) {
        for (int i = 0; i < modelNames.length; i++) {
            if (modelNames[i].equals(modelName)) {
                return names[i];
            }
        }
        return null;
    }

    @Override
    public String nameToModelName(String name) {
        int index = nameToColumnIndex(name);
        return index >= 0 ? modelNames[index] : null;
    }

    @Override
    public ObjectMapMethod getMapMethod() {
        return mapMethod;
    }

    @Override
    public int nameToColumnIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
