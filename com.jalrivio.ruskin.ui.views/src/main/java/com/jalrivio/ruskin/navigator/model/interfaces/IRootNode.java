package com.jalrivio.ruskin.navigator.model.interfaces;

/**
 * The input of the navigator tree; its children are the groups.
 */
public interface IRootNode extends ITreeNode
{
	public IGroupNode getLocalInstrumentGroup();

	public IGroupNode getRemoteInstrumentGroup();

	public IGroupNode getMLMGroup();

	public IGroupNode getDatasetGroup();

	public IGroupNode getTCalGroup();

	public IGroupNode getCCalGroup();
}
