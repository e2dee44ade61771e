package com.bridarix.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;

/**
 * List model specialized for {@link TimeSeriesModel} elements. It provides a way
 * to interact with the models, such as providing iteration over the elements.
 * This model also represents a {@link ComboBoxModel} for the combo box, which means it can have a selectedItem.
 * ComboBoxModel provides {@link #setSelectedItem(Object)} and {@link #getSelectedItem()}; setSelectedItem only accepts
 * a {@link TimeSeriesModel} or null.
 * 
 * This class also extends {@link Iterable} and thus, you can iterate over this object.
 */
public class TimeSeriesListModel extends DefaultListModel implements ComboBoxModel,
                                                              Iterable<TimeSeriesModel> {
    private static final long serialVersionUID = 717889089380828876L;
    private String filterModelName = null;
    private Object filterModelValue = null;
    /**
     * Creates a new Time Series Model list model specifying the filter ModelName and filter ModelValues
     * used by default when adding a series. These filter parameters indicate what restrictions each
     * series element places on the associated data.
     * @param filterModelName ModelName of the filter to apply to the data column specified at the time of adding the series.
     * @param filterModelValue ModelValue of the filter to apply to the data column specified at the time of adding the series.
     * @see #addSeries(ObjectTableModel, String, String, String, Object, int, Color)
     */
    public TimeSeriesListModel(String filterModelName,
                               Object filterModelValue) {
        // These defaults are applied only by the four-argument addSeries.
        this.filterModelName = filterModelName;
        this.filterModelValue = filterModelValue;
    }
    /**
     * Add a time series on the data model and y column name, specified by ModelName. The x-axis value
     * is assumed to be <code>_Timestamp</code> and the scale group and color of the series must also be
     * specified.
     * @param dataModel Model to associate with the time series being added.
     * @param yModelName ModelName to identify the data elements coming from <code>dataModel</code>.
     * @param scaleGroup ScaleGroup value to assign to the series.
     * @param color Color object to assign to the series.
     * @return Newly created {@link TimeSeriesModel} added to the list.
     */
    public TimeSeriesModel addSeries(ObjectTableModel dataModel,
                                     String yModelName,
                                     int scaleGroup,
                                     Color color) {
        // The x column is always _Timestamp here, and the filter pair comes from the constructor.
        return addSeries(dataModel,
                         "_Timestamp",
                         yModelName,
                         filterModelName,
                         filterModelValue,
                         scaleGroup,
                         color);
    }
    /**
     * Add a time series on the data model, x-axis value, y column name, and column filtering name / value. This overload
     * fully specifies a given series {@link TimeSeriesModel} element by the <code>xModelName</code> and
     * <code>yModelName</code>. This method also specifies the column filtering modelName and modelValue to further restrict the elements
     * associated with this series. Finally, the series must also include its scale group associated with the y-axis and its color.
     * @param dataModel Model to associate with the time series being added.
     * @param xModelName ModelName to identify the values coming from <code>dataModel</code> column for the x-axis.
     * @param yModelName ModelName to identify the values coming from <code>dataModel</code> column for the y-axis.
     * @param filterModelName ModelName to associate the filter with the <code>dataModel</code>.
     * @param filterModelValue ModelValue to associate with the filter name when searching <code>dataModel</code> for matching rows.
     * @param scaleGroup ScaleGroup value to assign to the series.
     * @param color Color object to assign to the series.
     * @return Newly created {@link TimeSeriesModel} added to the list.
     */
    public TimeSeriesModel addSeries(ObjectTableModel dataModel,
                                     String xModelName,
                                     String yModelName,
                                     String filterModelName,
                                     Object filterModelValue,
                                     int scaleGroup,
                                     Color color) {
        // The series keeps only this filtered wrapper, built from the x and y model names and the
        // filter pair, rather than dataModel itself.
        FilterObjectTableModel filteredDataModel = new FilterObjectTableModel(dataModel,
                                                                              new String[] {xModelName,
                                                                                            yModelName},
                                                                              filterModelName,
                                                                              filterModelValue);
        TimeSeriesModel model = new TimeSeriesModel(xModelName,
                                                    yModelName,
                                                    filteredDataModel,
                                                    scaleGroup,
                                                    color);
        addElement(model);
        // The first series added while nothing is selected becomes the selection.
        if (getSelectedItem() == null) {
            setSelectedItem(model);
        }
        return model;
    }
    /**
     * Remove the specified time series model from the list and clear the selection.
     * @param model Model being removed from the list of time series models.
     */
    public void removeSeries(TimeSeriesModel model) {
        removeElement(model);
        // Drops the series' link to its data once it leaves the list.
        model.dataModel = null;
        // The selection is cleared even when a different series was selected.
        setSelectedItem(null);
    }
    /**
     * Return the index of the time series corresponding to the y modelname.
     * @param yModelName ModelName of the y-axis to look for given the elements.
     * @return Index of the time series corresponding to <code>yModelName</code>, or -1 if none matches.
     */
    public int indexOfSeries(String yModelName) {
        // The first series whose y model name matches wins. The result is -1 when none does.
        for (int i = 0; i < size(); i++) {
            TimeSeriesModel seriesModel = (TimeSeriesModel) getElementAt(i);
            if (seriesModel.yModelName.equals(yModelName)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Return the element from the list models where its y-axis ModelName equals <code>yModelName</code>.
     * @param yModelName Y-axis ModelName of the element being searched for.
     * @return The element {@link TimeSeriesModel} from the list corresponding to the <code>yModelName</code>, or null.
     */
    public TimeSeriesModel getElementWithYModelName(String yModelName) {
        for (int i = 0; i < size(); i++) {
            TimeSeriesModel seriesModel = (TimeSeriesModel) getElementAt(i);
            if (seriesModel.yModelName.equals(yModelName)) {
                return seriesModel;
            }
        }
        return null;
    }
    /**
     * Update the scale group of the time series identified by its y-column name. A name that no
     * series has changes nothing.
     * @param yModelName Column value to adjust the time series.
     * @param scaleGroup ScaleGroup value with which to adjust the time series with.
     * @see #indexOfSeries(String)
     */
    public void update(String yModelName,
                       int scaleGroup) {
        int index = indexOfSeries(yModelName);
        // Only notify listeners when the scale group actually changed.
        boolean changed = false;
        if (index >= 0 && ((TimeSeriesModel) getElementAt(index)).setScaleGroup(scaleGroup)) {
            changed = true;
        }
        if (changed) {
            fireContentsChanged(this,
                                index,
                                index);
        }
    }
    /**
     * Returns the list of {@link TimeSeriesModel} as an unmodifiable list.
     * @return An unmodifiable list of {@link TimeSeriesModel}. Any change to the data must occur directly on this class.
     */
    public List<TimeSeriesModel> getSeriesAsList() {
        // This is a snapshot copy: later additions or removals do not show in a list already
        // returned, and the list itself cannot be modified.
        List<TimeSeriesModel> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            list.add((TimeSeriesModel) getElementAt(i));
        }
        return Collections.unmodifiableList(list);
    }
    @Override
    public Iterator<TimeSeriesModel> iterator() {
        // Iterates over a snapshot, so changing the model while iterating does not disturb the
        // loop. The iterator does not support remove.
        return getSeriesAsList().iterator();
    }
    /**
     * The selection is tracked here, separately from the list contents, to satisfy ComboBoxModel.
     */
    private TimeSeriesModel selectedObject = null;
    /* ************************************************************************************* */
    /* Implement the ComboBoxModel for this class as the interface is apt to this class. */
    /* ************************************************************************************* */
    @Override
    public void setSelectedItem(Object anObject) {
        // Anything other than a TimeSeriesModel or null is ignored. Reselecting the same instance
        // does nothing, because the test is identity rather than equals.
        if ((anObject == null || anObject instanceof TimeSeriesModel) &&
                selectedObject != anObject) {
            selectedObject = (TimeSeriesModel) anObject;
            // Indexes -1, -1 mark a selection change, which JComboBox listens for.
            fireContentsChanged(this,
                                -1,
                                -1);
        }
    }
    @Override
    public Object getSelectedItem() {
        return selectedObject;
    }
}
