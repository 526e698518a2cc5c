package com.jalrivio.ruskin.navigator.model.interfaces;

/**
 * A node whose children can be added and removed.
 */
public interface IParent
{
	public void addChild(ITreeNode node);

	public void removeChild(ITreeNode node);

	public void removeAllChildren();
}
