/*
 * Holds a list of WsUser entries plus an integer count as @JsonColumn fields, with the JSON string
 * handed to BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class Userpicfavors extends BaseBean {

	@JsonColumn
	public ArrayList<WsUser> users;
	
	@JsonColumn
	public int count;
		
	public Userpicfavors(String jsonStr) {
		super(jsonStr);
	}
	
}
