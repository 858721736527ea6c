package com.gardeza.engine;

/**
 * One subtitle: its text, shown from and to the given times in milliseconds.
 */
public class SubtitleLine {
	public final long from;
	public final long to;
	public final String text;

	public SubtitleLine(long from, long to, String text) {
		this.from = from;
		this.to = to;
		this.text = text;
	}
}
