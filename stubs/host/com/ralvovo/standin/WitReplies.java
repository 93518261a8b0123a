/*
 * Stand-in for the Wit.ai message endpoint the voice control asks (GET {wit.api.url}/message?q=...,
 * served by WebServer under /wit): it reads the English text for the actions the app knows (alarm,
 * stay mode, disarm, turn on, turn off, open) with their on/off value, and for the names of the
 * gateways and devices Home holds, and answers {"msg_id", "_text", "outcomes": [{"_text",
 * "confidence", "entities": {"action": [...], "device_name": [...]}}]}. Confidence is 0.9 when an
 * action and a name were found, 0.3 otherwise.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class WitReplies {

	private static final String[] ACTIONS = {"stay mode", "disarm", "alarm", "turn on", "turn off", "open"};

	private WitReplies() {
	}

	static String message(Home home, String text, String messageId) {
		String q = text == null ? "" : text.toLowerCase(Locale.ROOT);
		List<String> actions = new ArrayList<>();
		for (String a : ACTIONS) {
			if (q.contains(a) && !(a.equals("alarm") && q.contains("disarm"))) {
				actions.add(a);
			}
		}
		List<String> names = new ArrayList<>();
		for (Home.Gateway g : home.gateways) {
			if (g.name != null && q.contains(g.name.toLowerCase(Locale.ROOT))) {
				names.add(g.name);
			}
			for (Home.Sensor s : g.sensors) {
				if (s.name != null && q.contains(s.name.toLowerCase(Locale.ROOT))) {
					names.add(s.name);
				}
			}
		}
		StringBuilder action = new StringBuilder();
		for (String a : actions) {
			String onOff = a.endsWith(" on") || a.equals("open") ? "on" : a.endsWith(" off") ? "off" : null;
			boolean first = action.length() == 0;
			action.append(first ? "" : ",").append("{\"value\":").append(quote(a)).append(first ? ",\"suggested\":true" : "");
			if (onOff != null) {
				action.append(",\"entities\":{\"on_off\":[{\"value\":\"").append(onOff).append("\"}]}");
			}
			action.append('}');
		}
		StringBuilder device = new StringBuilder();
		for (String n : names) {
			boolean first = device.length() == 0;
			device.append(first ? "" : ",").append("{\"value\":").append(quote(n)).append(first ? ",\"suggested\":true" : "").append('}');
		}
		double confidence = !actions.isEmpty() && !names.isEmpty() ? 0.9 : 0.3;
		String outcome = "{\"_text\":" + quote(text) + ",\"confidence\":" + confidence + ",\"intent\":\"control\","
				+ "\"entities\":{\"action\":[" + action + "],\"device_name\":[" + device + "]}}";
		return "{\"msg_id\":" + quote(messageId == null ? Long.toHexString(System.nanoTime()) : messageId) + ",\"_text\":"
				+ quote(text) + ",\"outcomes\":[" + outcome + "]}";
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
