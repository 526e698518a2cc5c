package com.jalrivio.ruskin.data.dataset;

import java.util.HashSet;
import java.util.Set;

/**
 * Describes one kind of channel: its units, names, calibration data, ranging mode, polarity and
 * optional parent types. Identity is the key alone.
 */
public class ChannelType implements Cloneable, IChannelType {
    
    /** unique key defining this channel type */
    private String key;
    /** full, plain text unit of measurement */
    private String unitplaintext;
    /** the short name of this channel */
    private String shortName;
    /** the name to be used for calibration */
    private String calibrationName;
    /** the calibration interval **/
    private Integer calibrationInterval;
    /** the unit in its unicode form */
    private String unit;
    /** sensor model of this channel */
    private String sensorModel;
    
    private Ranging ranging;

    /** whether this channel is derived or native */
    private boolean isderived;
    
    private Polarity polarity;
    
    /** optional channel parents of this channel */
    private Set<IChannelType> rParents = null;
    private Set<IChannelType> cParents = null;
    
    private double zoomInLimit;
    
    public double getZoomInLimit() {
        return zoomInLimit;
    }

    public void setZoomInLimit(double zoomInLimit) {
        this.zoomInLimit = zoomInLimit;
    }

    public enum Ranging {
        AUTO,
        MANUAL,
        NA;
    }

    /**
     * limit is the same hex digits as limitText read as a number. For example, FFFFFF gives
     * 16777215.0.
     */
    public enum Polarity {
        UNIPOLAR((double)0xffffff, "FFFFFF"),
        PERCENT99((double)0xfd70a3, "FD70A3"),
        PERCENT98((double)0xfae147, "FAE147"),
        PERCENT875((double)0xe00000, "E00000"),
        THRESHOLDINGLIMIT((double)0xCCCCCC, "CCCCCC");

        public double limit;
        public String limitText;
        private Polarity(double limit, String limitText){
            this.limit = limit;
            this.limitText = limitText;
        }
    }

    /**
     * Ranging is forced to NA here. calibrationInterval and both parent sets start as null.
     */
    public ChannelType(ChannelKeyEnum cke,
            String unitPlaintext,
            String shortName,
            String calibrationName,
            String unit,
            Polarity polarity,
            boolean derived,
            String sensorModel) {
        this.setKey(cke.getKey());
        this.setUnitPlaintext(unitPlaintext);
        this.setShortName(shortName);
        this.setCalibrationName(calibrationName);
        this.setUnit(unit);
        this.setPolarity(polarity);
        this.setDerived(derived);
        this.setSensorModel(sensorModel);
        this.setRanging(Ranging.NA);
    }

    /**
     * Same as the ChannelKeyEnum form, but it takes the key string directly, so it can hold a key
     * the enum does not define.
     */
    public ChannelType(String key,
            String unitPlaintext,
            String shortName,
            String calibrationName,
            String unit,
            Polarity polarity,
            boolean derived,
            String sensorModel) {
        this.setKey(key);
        this.setUnitPlaintext(unitPlaintext);
        this.setShortName(shortName);
        this.setCalibrationName(calibrationName);
        this.setUnit(unit);
        this.setPolarity(polarity);
        this.setDerived(derived);
        this.setSensorModel(sensorModel);
        this.setRanging(Ranging.NA);
    }

    private void setSensorModel(String sensorModel) {
        this.sensorModel = sensorModel;
    }

    public String getSensorModel() {
        return this.sensorModel;
    }

    /**
     * Delegates first, then replaces the NA ranging with the value passed in.
     */
    public ChannelType(ChannelKeyEnum cke,
            String unitPlaintext,
            String shortName,
            String calibrationName,
            String unit,
            Polarity polarity,
            boolean derived,
            String sensorModel,
            Ranging ranging) {
        this(cke, unitPlaintext, shortName, calibrationName, unit, polarity, derived, sensorModel);
        this.setRanging(ranging);
    }

    /**
     * Copies every attribute from the enum entry. This is the only constructor that also sets
     * calibrationInterval.
     */
    public ChannelType(ChannelKeyEnum cke){
        this.setKey(cke.getKey());
        this.setUnitPlaintext(cke.getUnitPlainText());
        this.setShortName(cke.getShortName());
        this.setCalibrationName(cke.getCalibrationName());
        this.setUnit(cke.getUnit());
        this.setPolarity(cke.getPolarity());
        this.setDerived(cke.isDerived());
        this.setSensorModel(cke.getSensorModel());
        this.setRanging(cke.getRangingMode());
        this.setCalibrationInterval(cke.getCalibrationInterval());
    }

    /**
     * Object.clone is shallow: the copy shares the original's parent sets, so adding a parent to
     * one changes both.
     */
    @Override
    public ChannelType clone() throws CloneNotSupportedException {
        return (ChannelType) super.clone();
    }

    @Override
    public String toString() {
        return toString("");
    }

    /** A method to return this object to string form performing indentation *
     * at the start of each new line. This is useful when nesting this object  *
     * within another                                                         *
     * @param indent                                                           * 
     * @return string                                                          */
    public String toString(String indent){
        // Lists only key, names and units. Polarity, ranging, derivation and parents are left out.
        String buff = "";
        buff += (indent + "Channel type " + key + "\n");
        buff += (indent + "\tShort name: " + getShortName() + "\n");
        buff += (indent + "\tCalibration name: " + getCalibrationName() + "\n");
        buff += (indent + "\tUnit (plaintext): " + getUnitPlaintext() + "\n");
        buff += (indent + "\tUnit (unicode): " + getUnit() + "\n");
        return buff;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false.
        if(!(o instanceof ChannelType))
            return false;
        else {
            // Two types are equal whenever their keys match, even if units, names or parents
            // differ.
            return ((ChannelType)o).getKey().equals(this.getKey());
        }
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the polarity
     */
    public Polarity getPolarity() {
        return polarity;
    }

    /**
     * @param polarity the polarity to set
     */
    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    /**
     * @return the calibrationName
     */
    public String getCalibrationName() {
        return calibrationName;
    }
    /**
     * @return the calibration interval
     */
    public Integer getCalibrationInterval() {
        return calibrationInterval;
    }

    /**
     * @param calibrationName the calibrationName to set
     */
    public void setCalibrationName(String calibrationName) {
        this.calibrationName = calibrationName;
    }
    /**
     * @param calibrationInterval the calibrationInterval to set
     */
    public void setCalibrationInterval(Integer calibrationInterval) {
        this.calibrationInterval = calibrationInterval;
    }

    /**
     * @return the shortName
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * @param shortName the shortName to set
     */
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * @return the unit
     */
    public String getUnit() {
        return this.unit;    
    }

    /**
     * @return the unit plaintext
     */
    public String getUnitPlaintext() {
        return this.unitplaintext;
    }

    /**
     * @param unitplaintext the unitplaintext to set
     */
    public void setUnitPlaintext(String unitplaintext) {
        this.unitplaintext = unitplaintext;
    }

    /**
     * @return the isderived
     */
    public boolean isDerived() {
        return isderived;
    }

    /**
     * @param isderived the isderived to set
     */
    public void setDerived(boolean isderived) {
        this.isderived = isderived;
    }

    /**
     * @return false when the ranging is NA, true otherwise
     */
    public boolean isAutoRanging() {
        // MANUAL counts as auto-ranging too; only NA returns false. A null ranging makes the
        // switch throw NullPointerException.
        boolean ar;
        switch(this.ranging){
        case NA:    ar = false; break;
        default:    ar = true;
        }
        return ar;
    }

    public Ranging getRanging(){
        return this.ranging;
    }

    /**
     * @param rangeable the ranging to set
     */
    public void setRanging(Ranging rangeable) {
        this.ranging = rangeable;
    }

    /**
     * The set is created on first add with capacity 1, because most types have at most one such
     * parent. Adding the same parent twice keeps one entry.
     */
    public void addRParent(IChannelType rParent) {
        if(null == rParents)
            rParents = new HashSet<IChannelType>(1);
        rParents.add(rParent);
    }
    
    public void addCParent(IChannelType cParent) {
        if(null == cParents)
            cParents = new HashSet<IChannelType>(1);
        cParents.add(cParent);
    }
    
    /**
     * Returns the live set, or null if no R parent was ever added.
     */
    public Set<IChannelType> getRParents() {
        return this.rParents;
    }
    
    /**
     * Returns the live set, or null if no C parent was ever added.
     */
    public Set<IChannelType> getCParents() {
        return this.cParents;
    }

    /**
     * Returns a new set, never null and possibly empty. A type present in both sets appears once.
     */
    public Set<IChannelType> getParents() {
        Set<IChannelType> parents = new HashSet<IChannelType>();
        if(null != this.rParents)
            parents.addAll(this.rParents);
        if(null != this.cParents)
            parents.addAll(this.cParents);
        return parents;
    }
}
