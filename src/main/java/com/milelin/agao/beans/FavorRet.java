/*
 * Bean built from a JSON string holding two JsonColumn integers, favorcount and favored.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class FavorRet extends BaseBean {
	@JsonColumn
	public int favorcount, favored;
	public FavorRet(String data){
		super(data);
	}
}
