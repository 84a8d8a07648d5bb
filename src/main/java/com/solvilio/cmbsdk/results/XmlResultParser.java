/*
 * Pulls linking ids out of two kinds of XML text: result XML, whose result elements give result
 * ids, image ids and a version, and svg graphics, whose root id and top-level g ids name images.
 * Both parsers scan with a pull-parser cursor and keep whatever they gathered if the XML is
 * malformed.
 */
package com.solvilio.cmbsdk.results;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class for parsing different types of XML data received from DataManSystem.
 */
final class XmlResultParser {

	static class ResultInfo {
		public HashSet<Integer> resultIds = new HashSet<>();
		public HashSet<Integer> imageIds = new HashSet<>();
		public int version = -1;
	}

	static class GraphicsInfo {
		public int imageId = -1;
		public HashSet<Integer> graphicImageIds = new HashSet<>();
	}

	private static class XmlCursor {
		int depth = -1;
		private XmlPullParser parser;

		public XmlCursor(String xml) throws XmlPullParserException {
			this.parser = XmlPullParserFactory.newInstance().newPullParser();
			this.parser.setInput(new StringReader(xml));
		}

		/**
		 * Returns at the next start tag with that name, tracking nesting so depth is 0 at the root
		 * and 1 for its children. The first call reads the current event so the root itself can
		 * match; later calls advance first so the current element is not matched again.
		 */
		public boolean advanceToElement(String elementName) throws IOException, XmlPullParserException {
			int state = this.depth > -1 ? this.parser.next() : this.parser.getEventType();
			while (state != XmlPullParser.END_DOCUMENT) {
				if (state == XmlPullParser.START_TAG) {
					String name = this.parser.getName();
					this.depth++;
					if (name.equals(elementName)) return true;
				} else if (state == XmlPullParser.END_TAG) {
					this.depth--;
				}
				state = this.parser.next();
			}
			return false;
		}

		public String attributeValue(String name) {
			return this.parser.getAttributeValue(null, name);
		}

		/**
		 * Returns null when the attribute is missing or not an integer.
		 */
		public Integer intAttribute(String name) {
			try {
				String value = attributeValue(name);
				return Integer.valueOf(value);
			} catch (Exception e) {
				return null;
			}
		}
	}

	static GraphicsInfo parseGraphicsInfo(String xml) {
		GraphicsInfo graphicsInfo = new GraphicsInfo();
		Integer defaultImageId = -1;
		try {
			XmlCursor xmlCursor = new XmlCursor(xml);
			if (xmlCursor.advanceToElement("svg")) {
				// Only the root svg's id counts, and only a positive one becomes imageId.
				if (xmlCursor.depth == 0) {
					try {
						defaultImageId = Integer.valueOf(xmlCursor.attributeValue("id"));
					} catch (Exception e) {
					}
				}
				// An id that fails to parse is skipped; the scan goes on
				while (xmlCursor.advanceToElement("g")) {
					// Only g elements directly under the root are read.
					if (xmlCursor.depth == 1) {
						try {
							graphicsInfo.graphicImageIds.add(Integer.valueOf(xmlCursor.attributeValue("id")));
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception ignored) {
		}

		if (defaultImageId > 0) {
			graphicsInfo.imageId = defaultImageId;
		} else if (graphicsInfo.graphicImageIds.size() > 0) {
			graphicsInfo.imageId = -1;
		}

		return graphicsInfo;
	}

	static ResultInfo parseResults(String xml) {
		ResultInfo resultInfo = new ResultInfo();
		Integer imageId = -1;
		try {
			XmlCursor xmlCursor = new XmlCursor(xml);
			while (xmlCursor.advanceToElement("result")) {
				Integer resultId = xmlCursor.intAttribute("id");
				if (resultId != null && resultId > 0) {
					resultInfo.resultIds.add(resultId);
					imageId = imageId > 0 ? imageId : resultId;
				}
				Integer refImageId = xmlCursor.intAttribute("image_id");
				if (refImageId != null && refImageId > 0) {
					resultInfo.imageIds.add(refImageId);
				}
				Integer resultVersion = xmlCursor.intAttribute("version");
				if (resultVersion != null) resultInfo.version = resultVersion;
			}
		} catch (Exception ignored) {
		}

		if (resultInfo.version == -1) {
			resultInfo.version = 1;
			// With no version attribute anywhere, and result ids but no image ids, the first
			// positive result id is also taken as the image id: a single result with id 4 and no
			// image_id yields result ids {4} and image ids {4}.
			if (resultInfo.resultIds.size() > 0 && resultInfo.imageIds.size() == 0) {
				resultInfo.imageIds.add(imageId);
			}
		}

		return resultInfo;
	}
}
