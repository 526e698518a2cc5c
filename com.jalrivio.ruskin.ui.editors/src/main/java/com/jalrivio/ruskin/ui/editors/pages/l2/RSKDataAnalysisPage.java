/*
 * A form editor page that holds an L2Dataset's analysis tabs in one tab folder. The data and
 * calibration tabs are always created; the waves tab only in WAVE sampling mode; the burst tab in
 * WAVE or BURST mode. It also keeps state the tabs read: selectedChannelIndex, which L2WaveTab
 * sets to the pressure channel, and the date-time formatter. updateAnalysisTabs passes every
 * request to the data and calibration tabs. For a chart sample selection in burst or wave mode, it
 * resolves the chosen burst once and pushes it to the burst and wave tabs.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.core.mediator.IRequest;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RSKDataAnalysisPage extends FormPage
{
	private Composite parent;
	protected TabFolder folder;
	protected L2DataTab dataTab;
	protected L2BurstTab burstTab;
	protected L2WaveTab waveTab;
	protected L2CalibrationTab calibrationTab;
	/**
	 * Picks the tab style: SWT.NONE on Windows and SWT.NO_BACKGROUND elsewhere.
	 */
	protected Boolean isWindows = false;

	protected L2Dataset dataset;
	/**
	 * Stays 0 unless a waves tab is built, whose constructor replaces it with the pressure channel
	 * index.
	 */
	protected Integer selectedChannelIndex = 0;

	static final String simpledateformat = "dd/MMM/yyyy   HH:mm:ss";
	public DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern(simpledateformat);

	public RSKDataAnalysisPage(FormEditor editor, String id, String title, IDataset dataset)
	{
		super(editor, id, title);
		this.dataset = (L2Dataset) dataset;
		isWindows = System.getProperty("os.name").contains("Windows");
	}

	@Override
	protected void createFormContent(IManagedForm mform)
	{
		final ScrolledForm form = mform.getForm();
		GridLayout fLayout = new GridLayout();
		fLayout.marginWidth = 0;
		fLayout.marginTop = 5;
		fLayout.verticalSpacing = 0;
		fLayout.marginHeight = 0;
		form.getBody().setLayout(fLayout);
		form.getParent().setLayout(fLayout);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		parent = form.getBody();
		folder = new TabFolder(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setBackground(null);
		folder.setLayoutData(data);

		// Tabs must exist before selection index 0 is valid; the data tab is always created first,
		// so it is the one selected.
		createTabs();
		folder.setSelection(0);

	}

	protected void createTabs()
	{
		dataTab = new L2DataTab(this, dataset, folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		dataTab.fillTab();

		if (dataset.getSamplingMode().equals(L2SamplingMode.WAVE))
		{
			waveTab = new L2WaveTab(this, dataset, folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
			waveTab.fillTab();
		}

		if (dataset.getSamplingMode().equals(L2SamplingMode.WAVE)
				|| dataset.getSamplingMode().equals(L2SamplingMode.BURST))
		{
			burstTab = new L2BurstTab(this, dataset, folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
			burstTab.fillTab();
		}
		calibrationTab = new L2CalibrationTab(this, dataset, folder,
				isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		calibrationTab.fillTab();
	}


	/**
	 * The first selection object is read for every request type, so each request must carry at
	 * least one. The burst tab is non-null whenever the burst branch runs, because it is created
	 * under the same mode condition. The waves tab exists only in WAVE mode, hence its null check.
	 */
	public void updateAnalysisTabs(IRequest request)
	{
		final Object message = request.getSelectionObject().get(0);
		dataTab.performRequest(request);
		calibrationTab.performRequest(request);

		if (request.getType().equals(Request.RequestType.CHARTSAMPELSELECTION)
				&& (dataset.getSamplingMode().equals(L2SamplingMode.BURST)
						|| dataset.getSamplingMode().equals(L2SamplingMode.WAVE)))
		{
			// The message is taken as a burst index and clamped to 0 when out of range, using the
			// same version rules as L2WaveTab.
			dataset.setActiveBurstIndex((Integer) message);
			L2Burst burst = null;
			if (dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2))
			{

				if (dataset.getActiveBurstIndex() >= ((List) dataset.getAllBursts().get(selectedChannelIndex))
						.size()
						|| dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				burst = (L2Burst) ((List) dataset.getAllBursts().get(selectedChannelIndex))
						.get(dataset.getActiveBurstIndex());
			}
			else
			{
				if (dataset.getActiveBurstIndex() >= dataset.getBstEvents().size()
						|| dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				burst = dataset.retrieveBurst(selectedChannelIndex, dataset.getActiveBurstIndex());
			}

			burstTab.updateBurst(burst);
			if(waveTab != null)
			{
				waveTab.updateWave(burst);
			}
		}
	}
}
