/*
 * Bounded message list: before each add it drops the oldest entries from the front until there is
 * room, and a size of zero or less disables the limit.
 */
package com.melretia.common;

import java.util.ArrayList;

public class MessageList extends ArrayList<Message> {

	private static final long serialVersionUID = -2856661192088152165L;
	
	private Integer mSize=50;
	
	public MessageList(Integer size){
		mSize=size;
	}

	@Override
	public boolean add(Message object) {
		if (mSize>0){
			// With mSize 50 and 50 items, one item is removed, so the list stays at 50.
			while (size()>=mSize){
				remove(0);
			}
		}
		return super.add(object);
	}
}
