/*
 * Bounded list of VirtualHubMessage: each add first removes the oldest entries from the front
 * until there is room, and a size of zero or less means no limit.
 */
package com.melretia.common;

import java.util.ArrayList;

public class VirtualHubMessageList extends ArrayList<VirtualHubMessage> {

	private static final long serialVersionUID = -2856661192088152165L;
	
	private Integer mSize=50;
	
	public VirtualHubMessageList(Integer size){
		mSize=size;
	}

	@Override
	public boolean add(VirtualHubMessage object) {
		if (mSize>0){
			while (size()>=mSize){
				remove(0);
			}
		}
		return super.add(object);
	}
}
