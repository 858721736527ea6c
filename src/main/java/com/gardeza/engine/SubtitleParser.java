package com.gardeza.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT subtitles: numbered cues, each a time line "hh:mm:ss,mmm --> hh:mm:ss,mmm", one or
 * more text lines and a blank line.
 */
public class SubtitleParser {
	private static final Pattern TIMES = Pattern.compile(
			"(\\d+):(\\d\\d):(\\d\\d),(\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d),(\\d{3})");

	/** The cues in time order; a cue without a well-formed time line fails the whole file. */
	public static List<SubtitleLine> parse(InputStream in) throws IOException {
		List<SubtitleLine> lines = new ArrayList<SubtitleLine>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				// line is the cue's number; its time line follows.
				String times = reader.readLine();
				Matcher m = TIMES.matcher(times == null ? "" : times.trim());
				if (!m.matches())
					throw new IOException("Bad subtitle time after cue " + line.trim() + ": " + times);

				StringBuilder text = new StringBuilder();
				while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
					if (text.length() > 0)
						text.append('\n');
					text.append(line);
				}
				lines.add(new SubtitleLine(millis(m, 1), millis(m, 5), text.toString()));
			}
		}
		Collections.sort(lines, new Comparator<SubtitleLine>() {
			@Override
			public int compare(SubtitleLine a, SubtitleLine b) {
				return Long.compare(a.from, b.from);
			}
		});
		return lines;
	}

	private static long millis(Matcher m, int group) {
		return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
				+ Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
	}
}
