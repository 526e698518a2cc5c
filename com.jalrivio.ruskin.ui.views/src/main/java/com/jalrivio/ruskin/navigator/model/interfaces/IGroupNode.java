package com.jalrivio.ruskin.navigator.model.interfaces;

/**
 * A top-level group of the navigator tree, such as the local instruments or the datasets.
 */
public interface IGroupNode extends ITreeNode, IParent
{
}
