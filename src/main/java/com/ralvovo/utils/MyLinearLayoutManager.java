package com.ralvovo.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the schedule lists, which size to their rows (wrap_content;
 * LinearLayoutManager measures its children for that).
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

	public MyLinearLayoutManager(Context context) {
		super(context, VERTICAL, false);
	}
}
