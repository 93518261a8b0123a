/*
 * Serializable holder for a channel's name, address, code, count and list of item strings, filled
 * through setters after the no-argument constructor.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelInfo implements Serializable {
	private String name;
	private int count;
	private String address;
	private String code;
	private ArrayList<String> items;

	public void setCount(int count) {
		this.count = count;
	}

	public String getCode() {
		return code;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list is kept by reference, so later changes by the caller show through getItems; it
	 * stays null until set.
	 */
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public ChannelInfo() {
		super();
	}

	public void ignoreValue(String v) {
		
	}
}
