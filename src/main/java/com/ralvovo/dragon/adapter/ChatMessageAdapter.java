/*
 * Renders a list of chat messages as single text bubbles. Each recycled row caches its TextView in
 * a holder stored as the view's tag. Messages from the local user sit on the right with one
 * background and all others on the left with another. Presenter messages are drawn in red.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.nettouch.NettouchChatMessage;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list is the caller's own instance. addMessage appends to it without refreshing, so the
	 * owner calls notifyDataSetChanged afterwards.
	 */
	private ArrayList<NettouchChatMessage> messages;

	public ChatMessageAdapter(Context context, ArrayList<NettouchChatMessage> messages) {
		super();
		this.context = context;
		this.messages = messages;
	}

	public void addMessage(NettouchChatMessage message) {
		messages.add(message);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatItemHolder holder;
		NettouchChatMessage msg = (NettouchChatMessage) getItem(position);

		if (convertView == null) {
			holder = new ChatItemHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.conference_chat_item, parent, false);
			holder.messageText = (TextView) convertView.findViewById(R.id.chatmsg);
			convertView.setTag(holder);
		} else {
			holder = (ChatItemHolder) convertView.getTag();
		}

		holder.messageText.setText(msg.toString());

		// The cast requires the chatmsg view to sit inside a LinearLayout. Gravity is changed on
		// its existing params and reapplied, so a recycled row moves to the correct side.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();

		if (msg.isMine()) {
			holder.messageText.setBackgroundResource(R.drawable.chatto_bg_normal);
			lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			holder.messageText.setLayoutParams(lp);
		} else {
			holder.messageText.setBackgroundResource(R.drawable.chatfrom_bg_normal);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			holder.messageText.setLayoutParams(lp);
		}

		// Colour is set on every bind, not only for presenters, so a recycled red row goes back to
		// black.
		int textColor = Color.BLACK;
		if (msg.isPresenter()) {

			textColor = Color.RED;
		}

		holder.messageText.setTextColor(textColor);

		return convertView;
	}

	private static class ChatItemHolder {
		TextView messageText;
	}

}
