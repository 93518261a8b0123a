/*
 * Stand-in for the text translation service the voice control asks before Wit (GET
 * {translator.api.url}/Translate?text=...&to=... and /Detect?text=..., served by WebServer under
 * /translator). It translates nothing: Translate gives the text back, and Detect names the language
 * it can tell from the text itself, "en" for plain Latin letters (ASCII with at least one letter),
 * "" otherwise. Each reply is a JSON string.
 */
package com.ralvovo.standin;

final class TranslatorReplies {

	private TranslatorReplies() {
	}

	static String translate(String text) {
		return WitReplies.quote(text);
	}

	static String detect(String text) {
		return WitReplies.quote(text != null && text.matches("(?s)\\p{ASCII}*[A-Za-z]\\p{ASCII}*") ? "en" : "");
	}
}
