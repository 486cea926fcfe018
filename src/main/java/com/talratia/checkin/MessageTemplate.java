/*
 * Turns a template string into a list of parts and renders them as HTML for a CheckInLocation.
 * Plain text is copied, <name> or <name,format> inserts a location field, and at the top level
 * <!a!href!text!> makes a link whose href and text are nested templates without links. Each part
 * renders to an HTML string with newlines turned into <br>, the strings are joined, and
 * Html.fromHtml builds the Spanned result.
 */
package com.talratia.checkin;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class MessageTemplate {	
	
	private interface Part {
		public String render(CheckInLocation location);	
	}
	
	private static class TextPart implements Part {

		private final String html;

		TextPart(String text) {
			this.html = text.replace("\n", "<br>");
		}
		
		@Override
		public String render(CheckInLocation location) {
			return html; 
		}
	}

	private static class FieldPart implements Part {

		private final String name;
		private final String format;

		FieldPart(String name, String format) {
			this.name = name;
			this.format = format;
		}
		
		/**
		 * In the format each %s takes the value and %% stands for a literal percent: value "5"
		 * with format "%s%% off" splits into "%s" and " off", giving "5% off". A null value
		 * renders empty and an empty value skips the format.
		 */
		@Override
		public String render(CheckInLocation location) {
			String result;
			if (name.equals("address")) {
				result = location.formatAddress(false).replace("\n", "<br>");
			} else {
				Object value = location.getFieldValue(name);
				if (value == null) {
					result = "";
				} else {
					result = value.toString(); 
					if (format != null && result.length() > 0) {
						String[] pieces = format.split("%%", -1);
						StringBuilder sb = new StringBuilder(pieces[0].replace("%s", result));
						for (int i = 1; i < pieces.length; ++i) {
							sb.append('%').append(pieces[i].replace("%s", result)); 
						}
						result = sb.toString(); 
					}
					result = result.replace("\n", "<br>");
				}
			}
			
			return result;
		}
		
	}
	
	private static class LinkPart implements Part {
		
		private final MessageTemplate href;		
		private final MessageTemplate text;

		LinkPart(MessageTemplate href, MessageTemplate text) {
			this.href = href;
			this.text = text;
		}
		
		@Override
		public String render(CheckInLocation location) {
			// The href is rendered and flattened to plain text; only http:, https: and mailto:
			// targets get an anchor, any other leaves just the link text.
			String target = href.render(location).toString();
			String result = text.renderParts(location);
			if (target.startsWith("http:") || target.startsWith("https:") || target.startsWith("mailto:")) {
				result = "<a href=\"" + target + "\" >" + result + "</a>";
			}
			return result;
		}
	}

	
	private final List<Part> parts;
	
	public static MessageTemplate parse(String source) {
		// Null source gives null; only this top level allows link directives.
		return source == null ? null : new MessageTemplate(source, true);
	}
	
	public Spanned render(CheckInLocation location) {
		return Html.fromHtml(renderParts(location));
	}
	
	private String renderParts(CheckInLocation location) {
		final StringBuilder sb = new StringBuilder();
		for (Part part : parts) {
			sb.append(part.render(location));
		}
		return sb.toString();
	}
	
	private MessageTemplate(String source, boolean allowLinks) {
		parts = parseParts(source, allowLinks);
	}	
	
	/**
	 * Text before each '<' becomes a TextPart, and each parse helper returns the index just past
	 * the tag it consumed.
	 */
	private static List<Part> parseParts(String source, boolean allowLinks) {
		List<Part> parts = new ArrayList<>();
		int length = source.length();
		int index = 0;
		while (index < length) {
			int start = source.indexOf('<', index);
			if (start == -1) {
				// tail end of the source contains no more fields
				parts.add(new TextPart(source.substring(index)));
				index = length; // exits loop
			} else {				
				if (start - index > 0) {
					// text between the previous field and this one
					parts.add(new TextPart(source.substring(index, start)));
				}
				// check for a <!...!> directive
				if (allowLinks && start + 1 < length && source.charAt(start + 1) == '!') {
					index = parseConditional(source, start, parts);
				} else {
					index = parseSegment(source, start, parts);
				}
			}
		}
		return parts;
	}	
	
	/**
	 * An unclosed '<' consumes the rest of the source with no part, so "Hi <name" keeps only "Hi
	 * "; an empty "<>" adds nothing.
	 */
	private static int parseSegment(String source, int start, List<Part> parts) {
		int end = source.indexOf('>', start);
		if (end == -1) {
			end = source.length();
		} else {
			String segment = source.substring(start + 1, end);
			if (!segment.isEmpty()) {
				parts.add(parseField(segment));
			}
			++end;
		}
		return end;
	}	
	
	private static int parseConditional(String source, int start, List<Part> parts) {
		int end = source.indexOf("!>", start + 2);
		int nextIndex;		
		if (end == -1) {
			end = source.length();
			nextIndex = end;
		} else {
			nextIndex = end + 2;
			String[] pieces = source.substring(start + 2, end).split("!");
			if (pieces.length == 0) {
				return nextIndex;
			}
			if (pieces[0].equals("a") && pieces.length > 1) {
				MessageTemplate href = new MessageTemplate(pieces[1], false);
				MessageTemplate text;
				if (pieces.length > 2 && !pieces[2].isEmpty()) {
					text = new MessageTemplate(pieces[2], false);
				} else {
					text = href;
				}
				parts.add(new LinkPart(href, text));
			}
		}		
		return nextIndex;
	}
		
	/**
	 * Splits at the first comma only, so the format may itself contain commas.
	 */
	private static Part parseField(String segment) {
		String name = segment;
		String format = null;
		int comma = segment.indexOf(',');
		if (comma != -1) {
			format = segment.substring(comma + 1);
			name = segment.substring(0, comma);
		}
		return new FieldPart(name, format);
	}

	
}
