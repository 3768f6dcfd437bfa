// Stand-in for the framework's custom view result (customview.ViewData), written from its
// callers: holds the table model a CustomViewManager or TableModelCoreServiceProvider produced
// (a CVTableModelImpl, which is also a TableNavigatorModel).
package com.adventnet.customview;

public class ViewData
{
	private Object model;

	public ViewData(Object model)
	{
		this.model = model;
	}

	public Object getModel()
	{
		return model;
	}
}
