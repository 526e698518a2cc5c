/*
 * Supplies the cell text for the calibration table, where each row is either a Logger2 channel or
 * a conductivity-correction entry. For a channel, columns whose index matches an L2ChannelColumn
 * (0 to 3) show number, parameter, sensor and ranging. Columns from 4 on show calibration
 * coefficients, with coefficient index equal to column minus 4. Each coefficient is formatted
 * either by CalibrationUtil in engineering form or with a fixed sixteen-decimal pattern in the
 * application locale; the "CALB_COEFF_FORMAT" preference decides which on every call. For a
 * conductivity-correction row, columns 5 to 8 show its four values, and any cell not handled is
 * empty.
 */
package com.jalrivio.ruskin.views.properties.dataset.logger2;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;
import com.jalrivio.ruskin.views.properties.dataset.ConductivityCorrection;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the calibration table in the datafile properties panel
 *
 *
 * This implementation supports:
 * - Logger2 engineering channels
 */
public class L2CalibrationCoefficientProvider extends LabelProvider implements ITableLabelProvider{
    /**
     * Sixteen forced decimal places, so 1.5 is shown as 1.5000000000000000, using the locale's
     * decimal separator.
     */
    private String normalFormat = "0.0000000000000000";


    /**
     * The format preference is read on each coefficient cell and is not cached here.
     */
    private final IPreferenceStore dataStore_CoefficientFormat = Activator.getDefault().getPreferenceStore();

    
    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        //need to account for conductivity correction - doesn't have a number or sensor
        IRuskinChannel channel = null;
        if(element instanceof IRuskinChannel){
            channel = (IRuskinChannel)element;

            if (columnIndex == L2ChannelColumn.NUMBER.getIndex()) {
                // The text of the key before the first colon is the channel number; a key with no
                // colon is shown whole.
                return channel.getKey().toString().split(":")[0];

            }else if (columnIndex == L2ChannelColumn.CHANNEL.getIndex()) {
                return channel.getType().getCalibrationName() + " ("
                        + channel.getType().getUnit() + ")";

            }else if (columnIndex == L2ChannelColumn.SENSOR.getIndex()) {
                return ((IRuskinChannel)element).getType().getSensorModel();

            } else if (columnIndex == L2ChannelColumn.RANGING.getIndex()) {
                // A ranging of "NA" is shown as lowercase "n/a"; any other ranging is shown as its
                // string form.
                if (channel.getType().getRanging().toString().equals("NA")) {
                    return "n/a";
    
                } else {
                    return channel.getType().getRanging().toString();
                }

            } else if (columnIndex > 3){
                // coefficients are only available for measured channels
                if (!(element instanceof L2MeasuredChannel)) {
                    return "n/a";
                }
                Double [] calibrationArray = ((L2MeasuredChannel)channel).getCalibration().getCoefficients();

                // With no coefficient array, control falls through to the final return, so the
                // cell is blank.
                if(calibrationArray != null){
                    boolean engFormat = dataStore_CoefficientFormat.getBoolean("CALB_COEFF_FORMAT");
                    String returnStr = "";
                    
                    // The formatter follows the application locale; applyPattern below replaces
                    // its digit rules but keeps the locale's symbols.
                    DecimalFormat decFormat = (DecimalFormat) NumberFormat.getInstance(RuskinApplicationManager.getApplicationManager().getLocale());

                    // Column 4 shows coefficient 0 in either format; a column past the last
                    // coefficient is left blank.
                    if((columnIndex-4) >= calibrationArray.length){
                        returnStr = "";
                    }else if(engFormat){
                        returnStr = CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibrationArray[columnIndex-4]);
                    }else{
                        decFormat.applyPattern(normalFormat);
                        // The coefficient index is column minus 4, so column 6 shows
                        // calibrationArray[2].
                        returnStr = decFormat.format(calibrationArray[columnIndex-4]);
                    }

                    return returnStr;
                }
            }
        }
        //this is if it's a conductivity correction
        else if(element instanceof ConductivityCorrection){
            ConductivityCorrection cc = (ConductivityCorrection)element;

            if (columnIndex == L2ChannelColumn.NUMBER.getIndex()) {
                //no number
                return "";

            }else if (columnIndex == L2ChannelColumn.CHANNEL.getIndex()) {
                //just set the title as conductivity correction
                return cc.getName();

            }else if (columnIndex == L2ChannelColumn.SENSOR.getIndex()) {
                //no sensor name
                return "";

            } else if (columnIndex == L2ChannelColumn.RANGING.getIndex()) {
                //no range
                return "n/a";

            }else if (columnIndex == 5) {
                // Columns 5 to 8 carry C1 to C4, so column 4 stays empty for this row and each
                // value falls under the same column as channel coefficients 1 to 4.
                return cc.getC1().toString();

            }else if (columnIndex == 6) {
                return cc.getC2().toString();

            }else if (columnIndex == 7) {
                return cc.getC3().toString();

            }else if (columnIndex == 8) {
                return cc.getC4().toString();

            }
        }
        // An unhandled column, or an element of any other type, gives an empty cell.
        return "";
    }
}
