package com.jalrivio.ruskin.views.properties.dataset.logger2;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.views.properties.dataset.ConductivityCorrection;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Provider for populating the content of the channel name column inside
 * DatasetPropertyViewer
 *
 */
public class L2ChannelNameProvider implements IStructuredContentProvider{

    /**
     * Example: a 12-character label asks for 12 * 7 = 84 pixels.
     */
    private static int LENGTH_PER_CHAR = 7;//the number of pixels to give extra for each additional character.

    /**
     * Starts from the column's current width and only ever grows, so shorter names in a later
     * dataset never narrow the column.
     */
    private int widestChannelNameLength = 0;

    //store the channelNameColumn for when we modify it's width
    private TableColumn channelNameColumn;

    //constructor to store the channelNameColumn
    public L2ChannelNameProvider(TableColumn channelNameColumn) {
        // The dataset branch of getElements resizes this column, so dataset input needs this
        // constructor rather than the default one.
        this.channelNameColumn = channelNameColumn;
        //update the count to the current width of the column
        widestChannelNameLength = channelNameColumn.getWidth();
    }

    /**
     * default constructor
     */
    public L2ChannelNameProvider() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

    @Override
    public Object[] getElements(Object inputElement) {
        //first see whether it was an instrument
        if(inputElement instanceof ClientL2Model){
            //the instrument's channels
            IRuskinChannel[] channels = null;

            // Instrument input returns its channels unchanged, with no width update and no
            // correction row.
            channels = ((ClientL2Model)inputElement).getInstrumentChannels();
            return channels;
        }
        //otherwise it was a dataset
        else if(inputElement instanceof IDataset){
            IDataset ds = (IDataset)inputElement;


            //update the longest string in the dataset
            for(int i=0; i<ds.getEngineeringChannelCount(); i++){
                int nameLength = ds.getEngineeringChannel(i).getLabel().length();

                if((nameLength*LENGTH_PER_CHAR) > widestChannelNameLength){
                    widestChannelNameLength = nameLength*LENGTH_PER_CHAR;
                }
            }
            // The width is applied even when no label is wider than the column's starting width.
            channelNameColumn.setWidth(widestChannelNameLength);

            //see whether the dataset has conductivity correction coefficients
            Double [] ccCoefficients = ds.getCondCorrCoefficients();

            // The correction row is added only with exactly four coefficients, matching the four
            // coefficient columns the label provider fills for it.
            if(ccCoefficients != null && ccCoefficients.length == 4){
                //first get a list of all channels
                List<IRuskinChannel> channels = ds.getAllEngineeringChannels();

                //create a conductivity correction object with the coefficients
                ConductivityCorrection cc = new ConductivityCorrection(ccCoefficients);

                //new array with the conductivity correction object in the last position
                Object[] list = new Object[channels.size()+1];

                //add all the channels
                int i=0;
                for(;i<channels.size(); i++){
                    list[i] = channels.get(i);
                }

                //add the conductivity correction object
                list[i] = cc;

                // The correction object is always the last element, after every channel.
                return list;

            }else{
                //array of channels
                IRuskinChannel[] channels = ds.getAllEngineeringChannels().toArray(new L2RuskinChannel[ds.getEngineeringChannelCount()]);

                // Every channel must be an L2RuskinChannel, or toArray throws ArrayStoreException.
                return channels;
            }
        }

        // Any other input gives null.
        return null;
    }

    /**
     * returns the length in pixels of the largest text in the channelName column
     * @return the length in pixels of the largest text in the channelName column
     */
    public int getWiddestChannelNameLength(){
        return widestChannelNameLength;
    }

}
