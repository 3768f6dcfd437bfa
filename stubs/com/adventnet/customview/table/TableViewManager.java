// Stand-in for the framework's table custom view manager (the CustomViewManager that
// BeanUtil.lookup("TableViewManager") gives), written from its callers: getData runs the
// request through TableModelCoreServiceProvider, so the ViewData's model is a CVTableModelImpl,
// i.e. a TableNavigatorModel.
package com.adventnet.customview.table;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;

public class TableViewManager implements CustomViewManager
{
	private TableModelCoreServiceProvider provider = new TableModelCoreServiceProvider();

	public ViewData getData(CustomViewRequest request) throws Exception
	{
		return provider.process(request);
	}
}
