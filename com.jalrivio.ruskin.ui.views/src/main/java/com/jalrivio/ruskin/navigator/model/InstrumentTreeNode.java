/*
 * Shows one instrument as a navigator tree row and keeps its streaming-status icon current. The
 * constructor asks the instrument whether it is supported. If it is, and it is a ClientLoggerModel
 * or ClientL2Model, the constructor starts a background thread that polls the instrument about
 * three times a second. When the computed icon changes, the thread stores it in
 * currentStreamingImage and queues a viewer refresh on the UI thread. getColumnImage then serves
 * that stored icon for the streaming column. dispose asks a live polling thread to stop before the
 * base node is disposed.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorColumn;
import com.jalrivio.ruskin.ui.views.l10n.Messages;
import com.jalrivio.ruskin.views.Activator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * <p/>
 * A tree node associated with an instrument.
 */
public class InstrumentTreeNode extends AbstractTreeNode implements IInstrumentTreeNode {

    /**
     * Lets dispose stop either polling thread through one call without knowing which of the two
     * thread types was started.
     */
    public interface IUpdateStreamingThread {
        void stopRunning();
    }

    /**
     * Thread for Logger ClientModels
     */
    public class UpdateStreamingThread extends Thread implements IUpdateStreamingThread {

        /**
         * Volatile so that a stopRunning call from the UI thread is seen by the loop below on its
         * next check.
         */
        private volatile boolean isRunning = true;
        private ClientLoggerModel instrument;

        /**
         * Creates a streaming status update thread.
         *
         * @param instrument the instrument to associate with the thread
         */
        public UpdateStreamingThread(ClientLoggerModel instrument) {
            super("UpdateStreamingThread");

            this.instrument = instrument;
        }

        @Override
        public void stopRunning() {
            // Only clears the flag, so the loop exits after its current sleep of at most 300 ms
            // rather than at once.
            this.isRunning = false;
        }

        public void run() {

            // Reads the outer node's isSupported flag, which the constructor has already set
            // before starting this thread.
            if (!isSupported) {
                return;
            }
            // Polls once a second until the instrument leaves its initialising state or the
            // display is disposed; an interrupt here is only logged and the wait goes on.
            while (!PlatformUI.getWorkbench().getDisplay().isDisposed()
                    && instrument.isInitialising()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    debugLogger.error(ie.getMessage());
                }
            }

            while (!PlatformUI.getWorkbench().getDisplay().isDisposed() && isRunning) {
                Image newStreamingImage = null;
                boolean update = false;
                try {
                    // Any instrument error while reading the status ends the thread for good, and
                    // the icon keeps its last value.
                    newStreamingImage = getCurrentStreamingImage();
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                    return;
                }

                // While the instrument is not streaming and no icon was ever shown, there is
                // nothing to refresh, so the loop just waits 300 ms.
                if (currentStreamingImage == null && newStreamingImage == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                // A refresh is queued only when the icon changes. If the new icon is null while an
                // old one is shown, equals returns false, so the icon is cleared and the row
                // refreshes.
                if (currentStreamingImage == null) {
                    currentStreamingImage = newStreamingImage;
                    update = true;
                } else if (!currentStreamingImage.equals(newStreamingImage)) {
                    currentStreamingImage = newStreamingImage;
                    update = true;
                }

                if (update) {
                    // The refresh is queued on the UI thread because SWT widgets may only be
                    // touched there; the node's disposed check runs when the task executes, since
                    // the node may be disposed by then.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                        public void run() {
                            if (!isDisposed()) {
                                getViewer().refresh();
                            }
                        }
                    });
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

        }

        /*
         * This checks for what we believe is the current streaming status,
         * and returns the corresponding image
         */
        protected Image getCurrentStreamingImage() throws RBRInstrumentException {
            // Picks the icon: stopped when streaming without logging, active or delayed when
            // logging while streaming, and null (no icon) when streaming is off.
            boolean isLogging = this.instrument.isLoggingEnabled();

            if (this.instrument.isStreamingEnabled()) {
                if (!isLogging) { // instrument is streaming, but not logging
                    return streamingStoppedImage;
                }
                if (this.instrument.isHWCurrentlyStreaming()) {
                    Long thresholdDataReceivedTime = this.instrument.getThresholdDataReceivedTime();
                    // Whole seconds since threshold data last arrived, measured from the
                    // instrument's recorded receive time.
                    long timeSinceTransmitted = (System.currentTimeMillis() - thresholdDataReceivedTime) / 1000L;
                    // Integer division truncates, so a 500 ms sampling period gives 0 seconds and
                    // a 1500 ms period gives 1.
                    long loggerInterval = this.instrument.getLoggingSamplingPeriod().getMillis() / 1000;

                    // A fast sampler (20 s or less) that is not thresholding is always shown as
                    // active, without the staleness test below.
                    if (!this.instrument.isThresholdingEnabled()
                            && loggerInterval <= 20L) {
                        return streamingActiveImage;
                    }

                    // Delayed when no data arrived within the expected time for the logging interval
                    if ((loggerInterval > 10L && timeSinceTransmitted > loggerInterval * 2)
                            || (loggerInterval <= 10L && timeSinceTransmitted > loggerInterval
                            * 2)) {
                        return streamingDelayedImage;
                    }

                    // In both branches of the test above, the row counts as delayed when more than
                    // twice the interval has passed. With a 30 s interval, data 65 s old exceeds
                    // 60 and shows delayed, while data 50 s old shows active.
                    return streamingActiveImage;
                } else {
                    // Streaming is enabled but the hardware reports it is not currently streaming,
                    // so the row shows the delayed icon.
                    return streamingDelayedImage;
                }
            }

            return null;
        }
    }

    /**
     * Thread for L2 Model ClientModels
     */
    public class UpdateL2StreamingThread extends Thread implements IUpdateStreamingThread {

        private volatile boolean isRunning = true;
        private ClientL2Model instrument;

        /**
         * Creates a streaming status update thread.
         *
         * @param instrument the instrument to associate with the thread
         */
        public UpdateL2StreamingThread(ClientL2Model instrument) {
            // Uses the same thread name as the logger thread, so the two kinds cannot be told
            // apart by name.
            super("UpdateStreamingThread");

            this.instrument = instrument;
        }

        @Override
        public void stopRunning() {
            this.isRunning = false;
        }

        public void run() {
            if (!isSupported) {
                return;
            }
            while (!PlatformUI.getWorkbench().getDisplay().isDisposed()
                    && instrument.isInitialising()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    debugLogger.error(ie.getMessage());
                }
            }

            try {
                // After initialisation, support is checked again and written to the outer node's
                // shared field. If the instrument turns out to be unsupported, or the check
                // throws, the thread ends and getColumnImage stops returning icons.
                isSupported = instrument.isSupported();
            } catch (Exception ex) {
                isSupported = false;
            }
            if (!isSupported) {
                return;
            }

            // Same change-detection and refresh loop as the logger thread, but driven by the
            // simpler status check below.
            while (!PlatformUI.getWorkbench().getDisplay().isDisposed() && isRunning) {
                Image newStreamingImage = null;
                boolean update = false;
                try {
                    newStreamingImage = getCurrentStreamingImage();
                } catch (RBRInstrumentException e) {
                    debugLogger.error(e.getMessage());
                    return;
                }

                if (currentStreamingImage == null && newStreamingImage == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

                if (currentStreamingImage == null) {
                    currentStreamingImage = newStreamingImage;
                    update = true;
                } else if (!currentStreamingImage.equals(newStreamingImage)) {
                    currentStreamingImage = newStreamingImage;
                    update = true;
                }

                if (update) {
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            if (!isDisposed()) {
                                getViewer().refresh();
                            }
                        }
                    });
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

        }

        /*
         * This checks for what we believe is the current streaming status,
         * and returns the corresponding image
         */
        protected Image getCurrentStreamingImage() throws RBRInstrumentException {
            // L2 models have no delayed state: the result is only stopped, active, or null when
            // streaming is off.
            boolean isLogging = this.instrument.isLoggingEnabled();

            if (this.instrument.isStreamingEnabled()) {
                if (!isLogging) { // instrument is streaming, but not logging
                    return streamingStoppedImage;
                }
                return streamingActiveImage;
            }

            return null;
        }
    }

    private static String LOGGER_MODEL_TOOL_TIP = Messages.InstrumentTreeNode_LOGGER_MODEL_TOOL_TIP;
    private static String SERIAL_NUMBER_TOOL_TIP = Messages.InstrumentTreeNode_SERIAL_NUMBER_TOOL_TIP;
    private static String STREAMING_STATUS_TOOL_TIP = Messages.InstrumentTreeNode_STREAMING_STATUS_TOOL_TIP;

    private Logger debugLogger = Log4JLogger.getClientLogger();

    /**
     * Icons are looked up once per node from the plug-in's image registry.
     */
    private Image streamingActiveImage = Activator.getDefault().getImageRegistry()
            .get("icons/navigator/streaming/arrows09.png");
    private Image streamingDelayedImage = Activator.getDefault().getImageRegistry()
            .get("icons/navigator/streaming_enabled.png");
    private Image streamingStoppedImage = Activator.getDefault().getImageRegistry()
            .get("icons/navigator/streaming_stopped.png");

    /**
     * Written by the polling thread and read by getColumnImage on the UI thread; null means no
     * streaming icon is shown.
     */
    protected Image currentStreamingImage = null;

    /**
     * Static, so it is fetched once when the class loads and returned for every node's PROPERTY_7
     * column.
     */
    private static Image emptyImage = Activator.getDefault().getImageRegistry().get("icons/navigator/nothing.png");

    /**
     * Shared with the polling threads: they read it before running, and the L2 thread may
     * overwrite it after initialisation.
     */
    private Boolean isSupported = false;

    /**
     * Stays null when no thread was started, for example for unsupported instruments or other
     * model types.
     */
    private Thread updateStreamingThread;

    /**
     * Creates a tree node associated with the specified instrument.
     *
     * @param instrument an instrument to associate with the node
     */
    public InstrumentTreeNode(IInstrument instrument, StructuredViewer viewer) {
        super(instrument, viewer);
        // Any exception from the support check is treated as unsupported, so neither a thread nor
        // any column icons are created.
        try {
            this.isSupported = instrument.isSupported();
        } catch (Exception ex) {
            this.isSupported = false;
        }

        // ClientLoggerModel is tested first, so an instrument matching both types gets the logger
        // thread.
        if ((instrument instanceof ClientLoggerModel) && isSupported) {
            this.updateStreamingThread = new UpdateStreamingThread((ClientLoggerModel) instrument);
            this.updateStreamingThread.start();
        } else if ((instrument instanceof ClientL2Model) && isSupported) {
            this.updateStreamingThread = new UpdateL2StreamingThread((ClientL2Model) instrument);
            this.updateStreamingThread.start();
        }
    }

    /**
     * Dispose the tree node and its children.
     */
    public void dispose() {

        // The cast is valid because only the two IUpdateStreamingThread types are ever assigned to
        // this field.
        if (this.updateStreamingThread != null && this.updateStreamingThread.isAlive()) {
            ((IUpdateStreamingThread) this.updateStreamingThread).stopRunning();
        }
        super.dispose();
    }

    /**
     * Gets the associated instrument object
     *
     * @return an IInstrument object
     */
    public IInstrument getInstrument() {
        return (IInstrument) getOriginalObject();
    }

    public IDataset getDataset() {
        return ((IInstrument) getOriginalObject()).getDataset();
    }

    /*
     * Gets the label text for the tree node.
     *
     * @param columnIndex the zero-relative index of the line
     */
    public String getColumnText(int columnIndex) {
        // Shown for any column that none of the branches below fills.
        String text = "-";

        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
            text = getInstrument().getModel();
            if (this.getInstrument() instanceof ClientLoggerModel) {
                try {
                    // Simulated logger models get a "sim" prefix on their model name, so a model
                    // "X" shows as "simX"; if the check fails, the plain model name is kept and
                    // the error is logged.
                    if (this.getInstrument().isSimulated()) {
                        text = "sim" + text;
                    }
                } catch (RBRInstrumentException ex) {
                    debugLogger.error(ex.getMessage());
                }
            }
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            // String concatenation turns the serial ID into text whatever its type.
            text = getInstrument().getSerialID() + "";
        } else {
            text = super.getColumnText(columnIndex);
        }

        return text;
    }

    /*
     * Gets the label image for the tree node.
     *
     * @param columnIndex the zero-relative index of the line
     */
    public Image getColumnImage(int columnIndex) {
        IInstrument instrument = getInstrument();
        Image image = null;
        // No icons at all while the instrument is missing, unsupported or still initialising.
        if (instrument == null || !this.isSupported || instrument.isInitialising()) {
            return image;
        }

        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
        } else if (columnIndex == NavigatorColumn.PROPERTY_3.getIndex()) {
        } else if (columnIndex == NavigatorColumn.PROPERTY_4.getIndex()) {
            // Returns whatever the polling thread last stored, which may be null.
            if (instrument instanceof ClientLoggerModel || instrument instanceof ClientL2Model) {
                return this.currentStreamingImage;
            }
        } else if (columnIndex == NavigatorColumn.PROPERTY_7.getIndex()) {
            return emptyImage;
        }

        return image;
    }

    public Object getAdapter(Class adapter) {
        // Requests for a type the instrument already implements are answered with the instrument
        // itself; all others go to the platform adapter manager.
        if (adapter.isInstance(getInstrument())) {
            return getInstrument();
        }
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public boolean equals(Object obj) {
        boolean result = false;
        // Compares by identity, so the node equals the exact instrument object it wraps, or the
        // exact RuskinDataset that its instrument returns.
        if (obj instanceof IInstrument) {
            IInstrument instrument = (IInstrument) obj;
            if (getInstrument() == instrument) {
                result = true;
            }
        } else if (obj instanceof RuskinDataset) {
            RuskinDataset dataset = (RuskinDataset) obj;
            if (getDataset() == dataset) {
                result = true;
            }
        } else {
            result = super.equals(obj);
        }
        return result;
    }

    /**
     * Tooltips exist only for the model, serial number and streaming columns; every other column
     * gets null.
     */
    public String getToolTip(int columnIndex) {
        if (columnIndex == NavigatorColumn.NODE.getIndex()) {
            return LOGGER_MODEL_TOOL_TIP;
        } else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            return SERIAL_NUMBER_TOOL_TIP;
        } else if (columnIndex == NavigatorColumn.PROPERTY_4.getIndex()) {
            return STREAMING_STATUS_TOOL_TIP;
        } else if (columnIndex == NavigatorColumn.PROPERTY_7.getIndex()) {
            return null;
        }
        return null;
    }
}
