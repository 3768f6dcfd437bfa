// Stand-in for the framework's custom view manager (customview.CustomViewManager), written from
// its callers: runs a CustomViewRequest and gives back the ViewData. The implementation handed
// out by BeanUtil.lookup("TableViewManager") is customview.table.TableViewManager.
package com.adventnet.customview;

public interface CustomViewManager
{
	ViewData getData(CustomViewRequest request) throws Exception;
}
