/*
 * Holds one day's group of call records: the heading text, the first entry and every entry of that
 * day, each entry being a Property with an id, start and end times and a type. Instances are plain
 * mutable holders filled through their setters.
 */
package com.brirato.videomobile.db;

import java.util.ArrayList;

/**
 * 一天的通话记录：组名（今天、昨天、MM月dd号）、第一条记录和当天的全部记录
 */
public class Record {
	private String groupName;
	private Property firstProperty;
	/**
	 * Null until setList is called.
	 */
	private ArrayList<Property> list;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Property getFirstProperty() {
		return firstProperty;
	}

	public void setFirstProperty(Property firstProperty) {
		this.firstProperty = firstProperty;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this Record.
	 */
	public ArrayList<Property> getList() {
		return list;
	}

	public void setList(ArrayList<Property> list) {
		this.list = list;
	}

	/**
	 * Property is a non-static inner class, so each instance is tied to an enclosing Record and is
	 * created as record.new Property().
	 */
	public class Property {
		private String id;
		private long beginTime;
		private long endTime;
		private String type;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(long beginTime) {
			this.beginTime = beginTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
