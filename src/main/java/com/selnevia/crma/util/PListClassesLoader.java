/*
 * Parses the bundled push_categories plist with a pull parser into plain Java collections: a dict
 * becomes a HashMap, an array an ArrayList, and any other element its text as a String.
 * getCategories checks that the root is plist, reads the single value inside it and casts it to a
 * list of maps. Any parse or read error becomes an IllegalStateException, and the stream is closed
 * in every case.
 */
package com.selnevia.crma.util;

import android.content.Context;
import android.util.Xml;

import com.selnevia.crma.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the alert categories from the plist in res/raw: map 0 holds "key|order" -> category name,
 * map 1 holds key -> {"CODE|order" -> warning name}.
 */
public class PListClassesLoader {

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getCategories(Context context) {
        InputStream in = context.getResources().openRawResource(R.raw.push_categories);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // nextTag skips the XML declaration and whitespace and stops on the first start tag,
            // which require then checks is plist.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return (List<Map<String, Object>>) readValue(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Bad push_categories.plist", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the value whose start tag is current (dict, array or string) up to its end tag.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (tag.equals("dict")) {
            HashMap<String, Object> dict = new HashMap<>();
            // The loop ends when nextTag reaches the dict's own end tag instead of another entry.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // Each dict entry is a key element followed by its value element; nextText leaves
                // the parser on the key's end tag, and the next nextTag moves to the value's start
                // tag.
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, readValue(parser));
            }
            return dict;
        }
        if (tag.equals("array")) {
            List<Object> array = new ArrayList<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(readValue(parser));
            }
            return array;
        }
        // Any other element, an integer one included, comes back as its text, so numbers stay
        // Strings for callers to parse.
        return parser.nextText();
    }
}
