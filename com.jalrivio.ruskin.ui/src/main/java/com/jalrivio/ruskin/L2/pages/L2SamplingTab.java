/*
 * Builds one tab of an SWT TabFolder that holds a single sampling-control composite, chosen by the
 * instrument's mode: tidal, wave, averaging or burst. fillTab creates the TabItem and its content,
 * then createTabContent builds the inner composite and picks the control. The same mode choice
 * runs again when this tab is selected, when updateWidgets or revert is called, and when the
 * content is first built: a control of the right type is refreshed, a control of the wrong type is
 * disposed and replaced, and then the layout is recomputed. fillTab must run before these calls
 * and before setTabTitle or dispose, since they use the tab and inner composite it creates. As a
 * property listener, the class reacts only to start/stop change events.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Provides the widgets for controlling the operation of the L2
 */
public class L2SamplingTab implements IPropertyChangeListener {


    private Logger debugLogger = Log4JLogger.getClientLogger();

    protected TabFolder folder;
    protected TabItem tab;
    /**
     * Boxed copy of the SWT style bits, passed to every TabItem, Composite and sampling composite
     * this class creates.
     */
    protected Integer style;
    protected ClientL2Model instrument;
    protected L2SetupPage setupPage;
    /**
     * Always refers to this instance, and is handed to each sampling composite as its owning tab.
     */
    protected L2SamplingTab samplingTab;
    /**
     * Captured from the thread that constructs the tab; SWT returns null here when that thread is
     * not a UI thread.
     */
    protected Display display = Display.getCurrent();
    private Composite mainComposite;
    /**
     * The one live sampling control. It is null until the mode is first resolved, and it is
     * swapped for a new instance whenever the enabled mode no longer matches its type.
     */
    private ISamplingControl samplingControl;
    /**
     * Default title from the localized messages. It is read into tabTitle when an instance is
     * created, so changing it later affects only tabs built afterwards.
     */
    public static String TAB_TITLE = Messages.L2SamplingTab_TAB_TITLE;
    private String tabTitle = TAB_TITLE;

    /**
     * Kept in a field so dispose can remove the same listener instance from the folder.
     */
    FolderSelectionListener folderSelectionListener = new FolderSelectionListener();


    /**
     * Only stores references and subscribes to folder selection. No widgets exist until fillTab is
     * called.
     */
    public L2SamplingTab(  L2SetupPage setupPage, ClientL2Model instrument, TabFolder folder, int style) {

       
        this.folder = folder;
        this.style = style;
        this.instrument = instrument;
        this.setupPage = setupPage;
        folder.addSelectionListener(folderSelectionListener);
        samplingTab = this;
    }

    /**
     * Same as the other constructor but with a caller-supplied title. This one registers no folder
     * selection listener, so the control is re-chosen only through fillTab, updateWidgets or
     * revert.
     */
    public L2SamplingTab(String tabName, L2SetupPage setup, ClientL2Model _instrument, TabFolder _folder, int _style) {
        folder = _folder;
        style = _style;
        instrument = _instrument;
        setupPage = setup;
        samplingTab = this;
        // The title is kept per instance, so other tabs keep their own title.
        tabTitle = tabName;
    }

    /**
     * Appends a new TabItem to the folder and gives it a content composite parented by the folder,
     * as SWT requires for a tab's control. The content uses one column with zero margins except a
     * 5-pixel top margin.
     */
    public void fillTab() {
        tab = new TabItem(folder, style);
        tab.setText(tabTitle);

        Composite content = new Composite(folder, style);

        // No grabbing and left/top alignment, so the content keeps its preferred size inside the
        // tab.
        GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginTop = 5;
        layout.verticalSpacing = 0;
        layout.numColumns = 1;
        content.setLayoutData(layoutData);
        content.setLayout(layout);
        tab.setControl(content);
       

      
        // The sampling control must exist before pack, so the packed size includes it.
        createTabContent(content);
        

        content.pack();


    }

    /**
     * Creates a new inner composite on each call, filling and grabbing all space in the content,
     * and then resolves the sampling control inside it.
     */
    public void createTabContent(Composite content) {
        mainComposite = new Composite(content, style);


        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.makeColumnsEqualWidth = false;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 0;

        mainComposite.setLayout(layout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mainComposite.setLayoutData(gridData);
        // A null background makes SWT use the default system colour for this composite.
        mainComposite.setBackground(null);
        
        
        // Modes are checked in a fixed order: tides, then waves, then averaging, and otherwise
        // burst. For example, if both tides and waves are enabled, the tidal composite is chosen.
        if (instrument.isTidesEnabled()) {
            
            // First use: no control exists yet, so one is created with no disposal needed.
            if ( samplingControl == null ) {
                samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                // A control left over from another mode is disposed before its replacement is
                // created, so the old widgets are removed from the inner composite.
                if ( !( samplingControl instanceof TidalSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    // Same mode as before: the existing control is kept and only refreshes its
                    // state.
                    samplingControl.updateState(); 
                }
            }
            
        } else if (instrument.isWavesEnabled()) {
            
            if ( samplingControl == null ) {
                samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof WaveSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
        } else if (instrument.isAveragingEnabled()) {
            
            if ( samplingControl == null ) {
                samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof AverageSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
        } else {
        
            // The bottom half equates to bursting.
            if ( samplingControl == null ) {
                // Burst is the fallback here even when no burst flag is checked.
                samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof BurstSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }

        }
        

        // Relayout is needed because controls may have been added or disposed above.
        updateLayout();


    }

    /**
     * Repeats the mode resolution each time the user switches to this tab, so the control matches
     * any mode change made elsewhere.
     */
    private class FolderSelectionListener extends SelectionAdapter {

        public void widgetSelected(SelectionEvent event) {
            // Acts only when the selected item is this tab. Selecting other tabs in the same
            // folder does nothing here.
            if (folder.getItems()[folder.getSelectionIndex()].equals(tab)) {
                
                if (instrument.isTidesEnabled()) {
                    
                    if ( samplingControl == null ) {
                        samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                    } else {
                        if ( !( samplingControl instanceof TidalSamplingComposite )) {
                            samplingControl.dispose();
                            samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                        } else { 
                            samplingControl.updateState(); 
                        }
                    }
                    
                } else if (instrument.isWavesEnabled()) {
                    
                    if ( samplingControl == null ) {
                        samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                    } else {
                        if ( !( samplingControl instanceof WaveSamplingComposite )) {
                            samplingControl.dispose();
                            samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                        } else { 
                            samplingControl.updateState(); 
                        }
                    }
                } else if (instrument.isAveragingEnabled()) {
                    
                    if ( samplingControl == null ) {
                        samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                    } else {
                        if ( !( samplingControl instanceof AverageSamplingComposite )) {
                            samplingControl.dispose();
                            samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                        } else { 
                            samplingControl.updateState(); 
                        }
                    }
                } else {
                
                    // The bottom half equates to bursting.
                    if ( samplingControl == null ) {
                        samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                    } else {
                        if ( !( samplingControl instanceof BurstSamplingComposite )) {
                            samplingControl.dispose();
                            samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                        } else { 
                            samplingControl.updateState(); 
                        }
                    }

                }
                
                updateLayout();
            }
        }
    }


    private void periodicUpdate() {


    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Responds only when the event's property name equals the start/stop constant's string
        // form and the setup page's refreshvalues flag is set. All other events are ignored.
        if (AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE.toString().equals(event.getProperty()) && setupPage.refreshvalues) {
            periodicUpdate();
        }
    }

    /**
     * Asks the current control to revert before anything else, then re-resolves the mode only if
     * this tab is the selected one.
     */
    public void revert() {
        samplingControl.revert();
        
        
        if (folder.getItems()[folder.getSelectionIndex()].equals(tab)) {
            
            if (instrument.isTidesEnabled()) {
                
                if ( samplingControl == null ) {
                    samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                } else {
                    if ( !( samplingControl instanceof TidalSamplingComposite )) {
                        samplingControl.dispose();
                        samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                    } else { 
                        // For a matching tidal or wave control, revert is called again. For
                        // matching averaging or burst controls, only updateState is called.
                        samplingControl.revert(); 
                    }
                }
                
            } else if (instrument.isWavesEnabled()) {
                
                if ( samplingControl == null ) {
                    samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                } else {
                    if ( !( samplingControl instanceof WaveSamplingComposite )) {
                        samplingControl.dispose();
                        samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                    } else { 
                        samplingControl.revert(); 
                    }
                }
            } else if (instrument.isAveragingEnabled()) {
                
                if ( samplingControl == null ) {
                    samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                } else {
                    if ( !( samplingControl instanceof AverageSamplingComposite )) {
                        samplingControl.dispose();
                        samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                    } else { 
                        samplingControl.updateState(); 
                    }
                }
            } else {
            
                // The bottom half equates to bursting.
                if ( samplingControl == null ) {
                    samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
                } else {
                    if ( !( samplingControl instanceof BurstSamplingComposite )) {
                        samplingControl.dispose();
                        samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                    } else { 
                        samplingControl.updateState(); 
                    }
                }

            }

            // Runs only inside the selected-tab branch, so reverting a hidden tab skips the
            // relayout.
            updateLayout();


        }


    }


    /**
     * Flushes pending paints and relays out from the inside out: the inner composite, then the
     * folder, then the folder's parent, so size changes reach the outer layout.
     */
    public void updateLayout() {
        mainComposite.update();
        mainComposite.layout();
        folder.update();
        folder.layout();


        folder.getParent().update();
        folder.getParent().layout();
    }

    /**
     * Tears down in order: the sampling control, then the folder listener, then the content
     * composite, then the TabItem. The tab must already exist, which means fillTab must have run.
     */
    public void dispose() {
        if(samplingControl != null) {
            samplingControl.dispose();
        }        
        folder.removeSelectionListener(folderSelectionListener);
        tab.getControl().dispose();
        tab.dispose();
    }

    /**
     * Changes only the displayed text. The tabTitle field keeps its old value, so a later fillTab
     * would use that value.
     */
    public void setTabTitle(String title) {
        tab.setText(title);
    }

    /**
     * Resolves the mode like createTabContent does, but it picks burst only when bursting is
     * enabled. If no mode flag is set, the existing control is left as it is and only the layout
     * is refreshed.
     */
    public void updateWidgets() {
        
        if (instrument.isTidesEnabled()) {
            
            if ( samplingControl == null ) {
                samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof TidalSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new TidalSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
            
        } else if (instrument.isWavesEnabled()) {
            
            if ( samplingControl == null ) {
                samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof WaveSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new WaveSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
        } else if (instrument.isAveragingEnabled()) {
            
            if ( samplingControl == null ) {
                samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof AverageSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new AverageSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
            
        } else if (instrument.isBurstingEnabled()) {
        
            // The bottom half equates to bursting.
            if ( samplingControl == null ) {
                samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);
            } else {
                if ( !( samplingControl instanceof BurstSamplingComposite )) {
                    samplingControl.dispose();
                    samplingControl = new BurstSamplingComposite( mainComposite, style, instrument, setupPage, samplingTab);    
                } else { 
                    samplingControl.updateState(); 
                }
            }
        }
        // Runs whether or not a mode branch matched.
        updateLayout();
    }


}
