/*
 * Callback interface that receives a single integer code describing a view change.
 */
package com.cyvolio.fastpass.view;

/*
 *  界面变化
 * */
public interface IViewChangeListener{
	public void OnViewChange(int changeType);
}
