/*
 * Feeds the navigator TreeViewer from a RootNode and keeps the tree in step with three registries:
 * local instruments, TCal instruments and MLM instruments. inputChanged must first supply the
 * viewer and a RootNode, since every add and remove handler uses both, and it subscribes to the
 * three registries when the input changes. Each add handler builds a node, records it in a map
 * keyed by instrument, attaches it under the right root group and sends an ADDITION request
 * through the instrument's mediator. Each remove handler detaches the node, sends a DELETION
 * request, and drops that mediator. dispose disposes the mapped nodes and unsubscribes from all
 * three registries.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.ITCalRegistryListener;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.core.mlm.IMLMRegistryListener;
import com.jalrivio.ruskin.core.mlm.MLMManager;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.instrument.interfaces.IInstrumentRegistryListener;
import com.jalrivio.ruskin.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.navigator.model.interfaces.ITreeNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * 
 * The class implements ITreeContentProvider for Navigator View. 
 *
 */
public class NavigatorViewContentProvider implements ITreeContentProvider,
		IInstrumentRegistryListener, 
		ITCalRegistryListener, 
		IMLMRegistryListener {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();

	// use a single empty array instance for elements without children
	private static final Object[] EMPTY_ARRAY = new Object[0];

	// viewer where these elements are shown
	private TreeViewer viewer;

	/**
	 * Set only by inputChanged; the add and remove handlers dereference it, so registry events
	 * before a RootNode input would fail.
	 */
	private RootNode rootNode;
	// mapping of instruments to tree items
	private Map<IInstrument, ITreeNode> instrumentTreeNodeMap = new HashMap<IInstrument, ITreeNode>();

	// mapping of TCal instruments to tree items
	private Map<ITCalInstrument, ITreeNode> tcalTreeNodeMap;
	/**
	 * Plain int updated only by the TCal handlers, unlike the atomic instrument counter below.
	 */
	private int tCalTreeNodeCount;
	private final AtomicInteger instrumentTreeNodeCount = new AtomicInteger();

	public NavigatorViewContentProvider() {
		tcalTreeNodeMap = new HashMap<ITCalInstrument, ITreeNode>();
		tCalTreeNodeCount = 0;
	}

	public Object[] getChildren(Object parentElement) {
		// Nodes supply their own children; any other object is treated as a leaf.
		if (parentElement instanceof ITreeNode) {
			return ((ITreeNode) parentElement).getChildren();
		}
		return EMPTY_ARRAY;
	}

	public Object getParent(Object element) {
		if (element instanceof ITreeNode) {
			return ((ITreeNode) element).getParent();
		}

		// Raw instruments are resolved through their node; other raw objects are then searched in
		// the dataset group, and null is returned if neither lookup finds them.
		Object item = this.instrumentTreeNodeMap.get(element);
		if (item instanceof ITreeNode) {
			return ((ITreeNode) item).getParent();
		}
		
		ITreeNode datasetItem = ((DatasetGroupNode)rootNode.getDatasetGroup()).findTreeNode(element);
		if(datasetItem instanceof ITreeNode){
			return datasetItem.getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child array just to test whether it is empty.
		Object[] children = getChildren(element);
		if (children.length != 0){
			return true;
		}
		return false;
	}

	public Object[] getElements(Object inputElement) {
		// The input (the RootNode) is a tree node itself, so its children are the top-level
		// groups.
		return getChildren(inputElement);
	}

	public void dispose() {
		// clean up listener with LocalInstrumentManager
		for (ITreeNode instrumentTreeNode : this.instrumentTreeNodeMap
				.values()) {
			// Disposing each node stops any streaming poll thread it started.
			instrumentTreeNode.dispose();
		}
		this.instrumentTreeNodeMap.clear();
		ApplicationManager.getSingleton().getLocalInstrumentManager()
				.getRegistry().removeRegistryListener(this);

		// clean up listener with TCal manager
		for (ITreeNode tcalItem : this.tcalTreeNodeMap.values()) {
			tcalItem.dispose();
		}
		this.tcalTreeNodeMap.clear();
		ApplicationManager.getSingleton().getTCalManager().getRegistry()
				.removeRegistryListener(this);
		
		MLMManager.getSingleton().getRegistry().removeRegistryListener(this);
	}

	public void instrumentAdded(IInstrument instrument) {
		try{
			// MLM instruments are skipped here because mlmAdded handles them. If getContainerKey
			// throws, including a null key failing equals, the error is logged and the instrument
			// is still added as a plain instrument.
			if(instrument.getContainerKey().equals("MLM")){
				return;
			}
		}catch(Exception ex){
			debugLogger.error(ex.getMessage());
		}
		
		ITreeNode newInstrumentTreeNode = new InstrumentTreeNode(instrument,viewer);
		this.instrumentTreeNodeMap.put(instrument, newInstrumentTreeNode);
		
		this.instrumentTreeNodeCount.incrementAndGet();
		
		// The instrument's local flag decides between the local and remote groups; the parent is
		// set after addChild so that both directions of the link are in place.
		if (instrument.isLocal()){
			this.rootNode.getLocalInstrumentGroup().addChild(
					newInstrumentTreeNode);
			newInstrumentTreeNode.setParent(this.rootNode
					.getLocalInstrumentGroup());	
		}else{
			this.rootNode.getRemoteInstrumentGroup().addChild(
					newInstrumentTreeNode);
			newInstrumentTreeNode.setParent(this.rootNode
					.getRemoteInstrumentGroup());
		}
		
		
		// The provider, not the node, is passed as the request source for additions.
		MediatorManager.getInstance().getMediator(instrument)
				.notifyRequest(
						new Request(this, Request.RequestType.ADDITION, instrument));
	}

	public final void instrumentRemoved(IInstrument instrument) {
		try{
			if(instrument.getContainerKey().equals("MLM")){
				return;
			}
		}catch(Exception ex){
			debugLogger.error(ex.getMessage());
		}
		// Instruments without a mapped node (unknown, or already removed) are ignored.
		ITreeNode instrumentTreeNode = this.instrumentTreeNodeMap
				.get(instrument);
		if (instrumentTreeNode != null) {
			//clean instrument tree node here
			if (instrument.isLocal()){
				this.rootNode.getLocalInstrumentGroup().removeChild(
						instrumentTreeNode);
				instrumentTreeNode.setParent(null);
	
			}else{
				this.rootNode.getRemoteInstrumentGroup().removeChild(instrumentTreeNode);
				instrumentTreeNode.setParent(null);
			}
			
			this.instrumentTreeNodeMap.remove(instrument);
			
			// The deletion is sent through the mediator before that mediator is removed. The node
			// is disposed only afterwards, so receivers of the request still get a live node.
			MediatorManager.getInstance().getMediator(instrument).notifyRequest(new Request(instrumentTreeNode,Request.RequestType.DELETION,instrument));
			//remove medator
			MediatorManager.getInstance().removeMedator(instrument);
			instrumentTreeNode.dispose();
			instrumentTreeNodeCount.decrementAndGet();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.
	 * jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer aViewer, Object oldInput, Object newInput) {
		// The viewer and root are stored before the early return, so they are updated even when
		// the input itself is unchanged.
		if (aViewer instanceof TreeViewer) {
			this.viewer = (TreeViewer) aViewer;
		}

		if (newInput instanceof RootNode) {
			this.rootNode = (RootNode) newInput;
		}

		// Listeners are added only for a real change to a non-null input; a repeated call with the
		// same input does not subscribe again.
		if (oldInput == newInput || newInput == null) {
			return;
		}

		this.instrumentTreeNodeMap.clear();
		ApplicationManager.getSingleton().getLocalInstrumentManager()
				.getRegistry().addRegistryListener(this);

		this.tcalTreeNodeMap.clear();
		ApplicationManager.getSingleton().getTCalManager().getRegistry()
				.addRegistryListener(this);
		
		MLMManager.getSingleton().getRegistry().addRegistryListener(this);
	}

	@Override
	public void instrumentAdded(ITCalInstrument instrument) {
		// TCal nodes live in their own map and group, and unlike instrument additions the node
		// itself is the request source.
		ITCalTreeNode tcalItem = new TCalTreeNode(instrument,viewer);
		this.tcalTreeNodeMap.put(instrument, tcalItem);
		tCalTreeNodeCount++;
		this.rootNode.getTCalGroup().addChild(tcalItem);
		tcalItem.setParent(this.rootNode.getTCalGroup());
		
		MediatorManager.getInstance().getMediator(instrument)
				.notifyRequest(
						new Request(tcalItem, Request.RequestType.ADDITION, instrument));
	}

	@Override
	public void instrumentRemoved(ITCalInstrument instrument) {
		ITreeNode tcalItem = this.tcalTreeNodeMap.get(instrument);
		if (tcalItem != null) {
			// For TCal removals, the mediator is notified and removed before the node leaves the
			// tree.
			MediatorManager.getInstance().getMediator(instrument)
					.notifyRequest(
							new Request(tcalItem, Request.RequestType.DELETION,
									instrument));
			//remove medator
			MediatorManager.getInstance().removeMedator(instrument);
			//remove from tree
			this.rootNode.getTCalGroup().removeChild(tcalItem);
			tcalItem.setParent(null);
			
			this.tcalTreeNodeMap.remove(instrument);
			tCalTreeNodeCount--;
		}
	}

	@Override
	public void mlmAdded(IInstrument instrument) {
		// MLM instruments are wrapped in HEMInstrumentTreeNode. They are mapped and counted even
		// when their container key is not "MLM", but only attached to the MLM group when it is; if
		// reading the key throws, the node stays unattached.
		ITreeNode instrumentTreeNode = new HEMInstrumentTreeNode(instrument,viewer);
		this.instrumentTreeNodeMap.put(instrument, instrumentTreeNode);
		this.instrumentTreeNodeCount.incrementAndGet();
		
		try {
			if(instrument.getContainerKey().equals("MLM")){
				this.rootNode.getMLMGroup().addChild(
						instrumentTreeNode);
				instrumentTreeNode.setParent(this.rootNode
						.getMLMGroup());
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		
		MediatorManager.getInstance().getMediator(instrument)
				.notifyRequest(
						new Request(this, Request.RequestType.ADDITION, instrument));
	}

	@Override
	public void mlmRemoved(IInstrument instrument) {
		ITreeNode instrumentTreeNode = this.instrumentTreeNodeMap
				.get(instrument);
		if (instrumentTreeNode != null) {
			try{
				// Detaches only when the key still reads "MLM"; the map entry is removed and the
				// count lowered in either case.
				if(instrument.getContainerKey().equals("MLM")){
					this.rootNode.getMLMGroup().removeChild(
							instrumentTreeNode);
					instrumentTreeNode.setParent(null);
				}
			}catch(RBRInstrumentException ex){
				debugLogger.error(ex.getMessage());
			}
			
			this.instrumentTreeNodeMap.remove(instrument);
			
			this.instrumentTreeNodeCount.decrementAndGet();
			MediatorManager.getInstance().getMediator(instrument)
			.notifyRequest(
					new Request(this, Request.RequestType.DELETION, instrument));
			//remove medator
			MediatorManager.getInstance().removeMedator(instrument);
		}
	}
}
