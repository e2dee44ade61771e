package com.bridarix.ui;

import java.awt.Color;

/**
 * Model used to represent a single time series on the graph. A time series object describes a series of points, but also all the settings
 * associated with drawing the series. These values include the scale, the color, and
 * whether or not the item is active (which matters when drawing the graph).
 * The model attached to this class filters values based on the series name and values.
 */
public class TimeSeriesModel {
    /**
     * Model Name of the x-value for the series.
     */
    String xModelName;
    /**
     * Model Name of the y-value for the series.
     */
    String yModelName;
    /**
     * Model to use when filtering. This this the series of values associated with the time series. The series x and y values
     * are coupled with the values from the {@link ObjectTableModel}
     */
    ObjectTableModel dataModel;
    /**
     * Whether this series is active and should be drawn on the graphics context.
     */
    private boolean active = true;
    /**
     * Scale of the series which is a multiplication factor to change the metrics that are used to display the y-values for the series.
     */
    private double scale;
    /**
     * Color to use when drawing the series.
     */
    private Color color;
    /**
     * Scale group with which to associate this object when determining the scale for the graphics context.
     */
    private int scaleGroup;
    /**
     * Create a new time series model, with the x and y column names, filtered {@link ObjectTableModel} describing the time series
     * containing rows of data, the scaleGroup index associated with the series, and the color to use when drawing the series.
     * @param xModelName Column name to associate with the x-value when creating data points for the series.
     * @param yModelName Column name to associate with the y-value when creating data points for the series.
     * @param dataModel Model (filtered) to use when looking for entities associated with the series.
     * @param scaleGroup Scale Group value to use when determining the min and max of the series.
     * @param color Color to use when drawing the series.
     */
    public TimeSeriesModel(String xModelName,
                           String yModelName,
                           ObjectTableModel dataModel,
                           int scaleGroup,
                           Color color) {
        // The name fields and dataModel are package-private. TimeSeriesListModel reads yModelName
        // and sets dataModel to null when a series is removed.
        this.xModelName = xModelName;
        this.yModelName = yModelName;
        this.dataModel = dataModel;
        this.scaleGroup = scaleGroup;
        this.color = color;
        // Every new series starts at scale 10.0, because the constructor takes no scale.
        this.scale = 10.0;
    }
    /**
     * @see #active
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    /**
     * @see #active
     */
    public boolean isActive() {
        return active;
    }
    /**
     * @see #scale
     */
    public void setScale(double scale) {
        this.scale = scale;
    }
    /**
     * @see #scale
     */
    public double getScale() {
        return scale;
    }
    /**
     * @see #color
     */
    public Color getColor() {
        return color;
    }
    /**
     * @see #scaleGroup
     */
    public int getScaleGroup() {
        return scaleGroup;
    }
    /**
     * @see #scaleGroup
     */
    public boolean setScaleGroup(int scaleGroup) {
        // Returns false when the group is unchanged, so TimeSeriesListModel.update can skip
        // notifying listeners.
        if (this.scaleGroup == scaleGroup) {
            return false;
        }
        this.scaleGroup = scaleGroup;
        return true;
    }
}
