/*
 * Turns mediator requests about instruments, datasets and calibration instruments into opening and
 * closing workbench plot views, and turns plot view activation back into selection requests.
 * Incoming requests reach performRequest, which dispatches on the first selected object and the
 * request type to a handler. Every handler defers its view work to the UI thread, through a UIJob
 * or Display.asyncExec, and does nothing when there is no active window or page. The view's
 * secondary ID, either a serial ID or a service name, gives each instrument its own live plot view
 * instance. Removal handlers find the view again by instrument identity, dataset identity or
 * service name.
 */
package com.jalrivio.ruskin.navigator.view;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.charting.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.IColleague;
import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.navigator.controller.PlotDataset;
import com.jalrivio.ruskin.ui.views.liveplot.tcal.TCalLivePlotView;
import com.jalrivio.ruskin.ui.views.tcal.TCalPlotDataset;
import com.jalrivio.ruskin.views.L2.L2LivePlotView;
import com.jalrivio.ruskin.views.L2.L2PlotDataset;
import com.jalrivio.ruskin.views.L2.L2TCalPlotDataset;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts both as a mediator colleague that receives requests and as a part listener whose
 * partActivated sends SELECTION requests back through the mediator.
 */
public class GlobalViewsCollege implements IColleague, IPartListener {

    // Private variables ......................................................................................

    private Logger debugLogger = Log4JLogger.getClientLogger();

    // IColleague required API ................................................................................

    public void performRequest(IRequest request) {
        // Filters out any other request type, including the SELECTION requests this class sends
        // itself from partActivated.
        if (!isIntrestedRequest(request)) {
            return;
        }
        // Assumes the request carries at least one selection object; only the first one is looked
        // at.
        Object o = request.getSelectionObject().get(0);

        // The three type checks are separate ifs, not else-ifs, so an object matching more than
        // one interface is handled by each matching branch.
        if (o instanceof IInstrument) {
            if (request.getType() == Request.RequestType.INITIALISATIONFINISHED) {
                handleInstrumentAddition((IInstrument) o);
            }
            if (request.getType() == Request.RequestType.DELETION) {
                handleInstrumentRemoval((IInstrument) o);
            }
        }
        if (o instanceof IDataset) {
            if (request.getType() == Request.RequestType.ADDITION) {
                handleDatasetAddition((IDataset) o, true);
            }
            if (request.getType() == Request.RequestType.DELETION) {
                handleDatasetRemoval((IDataset) o, true);
            }
        }
        if (o instanceof ITCalInstrument) {
            if (request.getType() == Request.RequestType.ADDITION) {
                handleTCalInstrumentAddition((ITCalInstrument) o);
            }
            if (request.getType() == Request.RequestType.DELETION) {
                handleTCalInstrumentRemoval((ITCalInstrument) o);
            }
        }
    }

    /**
     * True only for ADDITION, INITIALISATIONFINISHED and DELETION.
     */
    private boolean isIntrestedRequest(IRequest request) {
        if (request.getType() == Request.RequestType.ADDITION ||
            request.getType() == Request.RequestType.INITIALISATIONFINISHED ||
            request.getType() == Request.RequestType.DELETION) {
            return true;
        }
        return false;
    }

    /**
     * Instruments trigger this on INITIALISATIONFINISHED rather than ADDITION, so the view opens
     * only once the instrument is fully set up.
     */
    public void handleInstrumentAddition(final IInstrument instrument) {
        try {
            // Unsupported instruments, and ones whose support state cannot be read, get no view at
            // all and no job is scheduled.
            if (instrument.isSupported() == false) {
                return;
            }
        }
        catch (RBRInstrumentException e) {
            debugLogger.error(e.getMessage());
            return;
        }
        // The UIJob runs on the UI thread, which is required for the perspective and view calls
        // below.
        UIJob job = new UIJob("Adding instrument") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window == null ? null : window.getActivePage();
                // Returns CANCEL rather than OK when there is no page to show the view in.
                if (page == null) {
                    return Status.CANCEL_STATUS;
                }
                if (instrument instanceof ClientLoggerModel) {
                    try {
                        // create title
                        String title = instrument.getInstrumentName();
                        try {
                            if (instrument.isSimulated()) {
                                // A simulated instrument named "X" gets the view title "simX"; if
                                // reading the simulated state fails, the plain name is kept.
                                title = "sim" + title;
                            }
                        }
                        catch (RBRInstrumentException e) {
                            // error reading the simulated state, default to normal logic
                            debugLogger.error(e.getMessage());
                        }
                        IPerspectiveDescriptor[] descs = PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives();
                        // A micro salinometer also gets a live view in every perspective whose ID
                        // contains "Lab"; there is no break here, so each matching perspective is
                        // switched to and gets its own view.
                        if (instrument.isMicroSalinometer()) {
                            for (int i = 0; i < descs.length; i++) {
                                if (descs[i].getId().contains("Lab")) {
                                    page.setPerspective(descs[i]);
                                    LivePlotView view = (LivePlotView) page.showView("LivePlotView", instrument.getSerialID(), IWorkbenchPage.VIEW_ACTIVATE);
                                    view.setName(title);
                                    instrument.setINStatContainer(view);
                                }
                            }
                        }
                        // Only the first perspective whose ID contains ".Instrument" is used,
                        // because of the break below, and that perspective is left active
                        // afterwards.
                        for (int i = 0; i < descs.length; i++) {
                            if (descs[i].getId().contains(".Instrument")) {
                                page.setPerspective(descs[i]);
                                
                                // no live plot view for instruments with a generic channel
                                Boolean isOdinSalinity = false;
                                MeasuredChannel[] channels = ((ClientLoggerModel)instrument).getInstrumentChannels();
                                for (int j=0; j<channels.length; j++) {
                                    // One channel whose type key equals the GENERIC key is enough
                                    // to skip the live plot view for the whole instrument.
                                    if ((channels[j].getType().getKey()).equals(ChannelKeyEnum.GENERIC.getKey())) {
                                        isOdinSalinity = true;
                                        break;
                                    }
                                }
                                if (!isOdinSalinity) {
                                    LivePlotView view = (LivePlotView) page.showView("LivePlotView", instrument.getSerialID(), IWorkbenchPage.VIEW_ACTIVATE);
                                    view.setName(title);
                                    if (view instanceof LivePlotView) {
                                        view.setInstrumentName(instrument.getInstrumentName());
                                    }
                                    // Hands the view to the instrument so it can report its status
                                    // to it.
                                    instrument.setINStatContainer(view);
                                }
                                // Leaves the loop after the first matching perspective, whether or
                                // not a view was shown.
                                break;
                            }
                        }
                    }
                    catch (PartInitException e) {
                        debugLogger.warn(e.getMessage());
                    }
                    catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
                else if (instrument instanceof ClientL2Model) {
                    try {
                        // virgin instruments get no live plot view
                        if (((ClientL2Model) instrument).isVirgin()) {
                            return Status.OK_STATUS; // no error
                        }
                        // get title
                        String title = instrument.getInstrumentName();
                        try {
                            debugLogger.info("L2LivePlotView, " + instrument.getSerialID() + ", " + IWorkbenchPage.VIEW_CREATE);
                            L2LivePlotView view = (L2LivePlotView) page.showView("L2LivePlotView", instrument.getSerialID(), IWorkbenchPage.VIEW_ACTIVATE);
                            view.setName(title);
                            if (view instanceof L2LivePlotView) {
                                view.setInstrumentName(instrument.getInstrumentName());
                                // The instrument is given the view's dataset, so the two share one
                                // dataset object.
                                instrument.setDataset(view.getDataset());
                            }
                            // Both the L1 and L2 branches register the created view as the
                            // instrument's status container.
                            instrument.setINStatContainer(view);
                        }
                        catch (PartInitException e) {
                            debugLogger.error(e.getMessage());
                        }
                    }
                    catch (RBRInstrumentException e) {
                        debugLogger.error(e.getMessage());
                    }
                }
                return Status.OK_STATUS;
            }

        };
        job.schedule();
    }

    /**
     * Runs later on the UI thread; it hides at most one view, the first live plot view bound to
     * this exact instrument object.
     */
    public void handleInstrumentRemoval(final IInstrument _instrument) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) {
                    return;
                }
                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    return;
                }
                IViewReference[] views = page.getViewReferences();
                for (IViewReference ref : views) {
                    IViewPart view = ref.getView(false);
                    if (view instanceof LivePlotView) {
                        // Matches by reference identity, not equality, so only the same instrument
                        // instance that created the view is found.
                        if (_instrument == ((LivePlotView) view).getInstrument()) {
                            // A micro salinometer has views in both the Lab and the Instrument
                            // perspectives, and each must be hidden while its own perspective is
                            // active.
                            if (_instrument.isMicroSalinometer()) {
                                IPerspectiveDescriptor[] descs = PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives();
                                IPerspectiveDescriptor pers = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
                                // When Lab is active, its view is hidden there and the page moves
                                // to the first ".Instrument" perspective, where the hideView after
                                // this block removes the second view.
                                if (pers.getId().contains("Lab")) {
                                    page.hideView(view);
                                    for (int i = 0; i < descs.length; i++) {
                                        if (descs[i].getId().contains(".Instrument")) {
                                            page.setPerspective(descs[i]);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // When another perspective is active, it switches to the first
                                    // Lab perspective, hides the view there, then restores the
                                    // perspective saved in pers.
                                    for (int i = 0; i < descs.length; i++) {
                                        if (descs[i].getId().contains("Lab")) {
                                            page.setPerspective(descs[i]);
                                            page.hideView(view);
                                            page.setPerspective(pers);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Hides the view in whatever perspective is active now; for
                            // non-salinometer instruments this is the only hide.
                            page.hideView(view);
                            return;
                        }
                    }
                    else if (view instanceof L2LivePlotView) {
                        // L2 views are matched by identity in the same way, but need no
                        // perspective switching.
                        if (_instrument == ((L2LivePlotView) view).getInstrument()) {
                            page.hideView(view);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * The plot runnable is chosen on the calling thread, but it only runs later on the UI thread.
     */
    public void handleDatasetAddition(final IDataset dataset, final boolean focus) {
        Runnable runnable = null;
        // L2Dataset and L2TCalRuskinDataset go to the L2 plot classes; every other dataset type
        // goes to the L1 ones.
        if ((dataset instanceof L2Dataset) || (dataset instanceof L2TCalRuskinDataset)) {
            runnable = handleL2DatasetAddition(dataset, focus);
        } else {
            runnable = handleL1DatasetAdditionRunnable(dataset, focus);
        }
        final Runnable plot = runnable;
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                // Without an active page there is nowhere to show the plot view.
                if (window != null && window.getActivePage() != null) {
                    plot.run();
                }
            }
        });
    }

    private Runnable handleL2DatasetAddition(final IDataset dataset, final boolean focus) {
        // Calibration datasets also pass their calibration points and standard sample size to the
        // plot object.
        if (dataset instanceof ITCalDataset) {
            final ITCalDataset tcalDataset = (ITCalDataset) dataset;
            return new Runnable() {

                @Override
                public void run() {
                    IWorkbench workbench = PlatformUI.getWorkbench();
                    // BusyIndicator.showWhile runs the plot object synchronously on the UI thread
                    // and shows a busy cursor while it builds the view.
                    BusyIndicator.showWhile(workbench.getDisplay(), new L2TCalPlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus, tcalDataset.getCalibrationPoints(), tcalDataset.getStdSampleSize()));
                }
            };

        } else {
            return new Runnable() {

                @Override
                public void run() {
                    IWorkbench workbench = PlatformUI.getWorkbench();
                    BusyIndicator.showWhile(workbench.getDisplay(), new L2PlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus));
                }
            };
        }
    }

    private Runnable handleL1DatasetAdditionRunnable(final IDataset dataset, final boolean focus) {
        // Same split as the L2 case: calibration datasets get the TCal plot object, others the
        // plain one.
        if (dataset instanceof ITCalDataset) {
            final ITCalDataset tcalDataset = (ITCalDataset) dataset;
            return new Runnable() {

                @Override
                public void run() {
                    IWorkbench workbench = PlatformUI.getWorkbench();
                    BusyIndicator.showWhile(workbench.getDisplay(), new TCalPlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus, tcalDataset.getCalibrationPoints(), tcalDataset.getStdSampleSize()));
                }
            };

        } else {
            return new Runnable() {

                @Override
                public void run() {
                    IWorkbench workbench = PlatformUI.getWorkbench();
                    BusyIndicator.showWhile(workbench.getDisplay(), new PlotDataset(workbench.getActiveWorkbenchWindow(), dataset, focus));
                }
            };
        }
    }

    /**
     * Only the view lookup is deferred; the dataset itself is closed right away on the calling
     * thread.
     */
    public void handleDatasetRemoval(final IDataset dataset, final boolean closePart) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // With closePart false nothing happens on the UI thread, and only the dataset
                // close below takes effect.
                if (closePart) {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    if (window == null) {
                        return;
                    }
                    IWorkbenchPage page = window.getActivePage();
                    if (page == null) {
                        return;
                    }
                    // Counts every view reference on the page, plot views or not, so the
                    // perspective reset depends on the total number of views.
                    int count = 0;
                    IViewPart viewToRemove = null;
                    for (IViewReference ref : page.getViewReferences()) {
                        IViewPart viewPart = ref.getView(false);
                        count++;
                        if (viewPart instanceof AbstractPlotView) {
                            AbstractPlotView view = (AbstractPlotView) viewPart;
                            if (dataset == view.getDataset()) {
                                // No break here, so if several views show this dataset, only the
                                // last one found is hidden.
                                viewToRemove = viewPart;
                            }
                        } else if (viewPart instanceof L2AbstractPlotView) {
                            L2AbstractPlotView l2View = (L2AbstractPlotView) viewPart;
                            if (dataset == l2View.getDataset()) {
                                viewToRemove = viewPart;
                            }
                        }
                    }
                    if (viewToRemove != null) {
                        page.hideView(viewToRemove);
                        count--;
                    }
                    // For example, a page holding only this dataset's view counts 1, drops to 0
                    // after the hide and is reset; with one other view present it counts 2, drops
                    // to 1 and is left unchanged; a page with no views at all is also reset.
                    if (count == 0) {
                        page.resetPerspective();
                    }

                }
            }
        });
        // Runs before the queued runnable above, so the dataset is already closed when its view is
        // hidden.
        dataset.close();
    }

    public void handleTCalInstrumentRemoval(final ITCalInstrument _instrument) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) {
                    return;
                }
                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    return;
                }
                IViewReference[] views = page.getViewReferences();
                for (IViewReference ref : views) {
                    IViewPart view = ref.getView(false);
                    if (view instanceof TCalLivePlotView) {
                        // Views are matched by service name equality, not by instrument identity,
                        // and the loop stops at the first match.
                        if (_instrument.getServiceName().equals(((TCalLivePlotView) view).getTCalInstrument().getServiceName())) {
                            page.hideView(view);
                            break;
                        }
                    }
                }
            }
        });

    }

    /**
     * Uses the service name as the view's secondary ID, its title and its instrument name.
     */
    public void handleTCalInstrumentAddition(final ITCalInstrument instrument) {

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {

                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window == null ? null : window.getActivePage();

                if (page == null) {
                    return;
                }

                // no live plot view when the TCALSERVER command line option is set
                if(CommandLine.getSingleton().isSet(CommandLine.TCALSERVER))
                    return;
                
                try {
                    // The returned part is used as a LivePlotView; the dataset and status
                    // container are bound only when it is a TCalLivePlotView.
                    LivePlotView view = (LivePlotView) page.showView("TCalLivePlotView", instrument.getServiceName(), IWorkbenchPage.VIEW_ACTIVATE);
                    view.setName(instrument.getServiceName());
                    if (view instanceof TCalLivePlotView) {
                        ((TCalLivePlotView) view).setInstrumentName(instrument.getServiceName());
                        instrument.setDataset(view.getDataset());
                        instrument.setINStatContainer(view);
                    }
                } catch (PartInitException e) {
                    // A failure to open the view is logged at info level only, and the instrument
                    // is then left without a dataset or status container from this method.
                    debugLogger.info(e.getMessage());
                }

            }
        });
    }

    /**
     * Each check below overwrites request, so when a part matches more than one view type, the
     * last matching check decides what is selected.
     */
    public void partActivated(IWorkbenchPart part) {
        Request request = null;
        if (part instanceof LivePlotView) {
            LivePlotView view = (LivePlotView) part;
            ClientLoggerModel instrument = view.getInstrument();
            request = new Request(part, Request.RequestType.SELECTION, instrument);
        }
        if (part instanceof StaticPlotView) {
            StaticPlotView view = (StaticPlotView) part;
            IDataset dataset = view.getDataset();
            request = new Request(part, Request.RequestType.SELECTION, dataset);
        }
        if (part instanceof L2LivePlotView) {
            L2LivePlotView view = (L2LivePlotView) part;
            ClientL2Model instrument = view.getInstrument();
            request = new Request(part, Request.RequestType.SELECTION, instrument);
        }
        if (part instanceof L2StaticPlotView) {
            L2StaticPlotView view = (L2StaticPlotView) part;
            IDataset dataset = view.getDataset();
            request = new Request(part, Request.RequestType.SELECTION, dataset);
        }
        // No request is sent for unrelated parts or for views that have no instrument or dataset
        // yet; the mediator is looked up by the selected object itself.
        if (request != null && request.getSelectionObject().get(0) != null) {
            Object o = request.getSelectionObject().get(0);
            MediatorManager.getInstance().getMediator(o).notifyRequest(request);
        }
    }

    /**
     * Only activation is acted on; this and the other part events below are deliberately empty.
     */
    public void partBroughtToTop(IWorkbenchPart part) {

    }

    public void partClosed(IWorkbenchPart part) {

    }

    public void partDeactivated(IWorkbenchPart part) {

    }

    public void partOpened(IWorkbenchPart part) {

    }

}
