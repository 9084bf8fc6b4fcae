/*
 * Builds the area tree once. The first getAreas call parses areas.xml with a pull parser, and
 * every later call returns the same AreaNode.
 */
package com.evnono.util;

import android.util.Log;
import android.util.Xml;

import com.evnono.model.AreaNode;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * The province/city tree, read once from the bundled areas.xml (a class-path resource beside
 * this class): &lt;province code name&gt; elements holding &lt;city code name/&gt; ones.
 */
public class XmlDataUtil {
    private static AreaNode areas;

    public static synchronized AreaNode getAreas() {
        if (areas != null) {
            return areas;
        }
        // areas is assigned before parsing starts. If reading stops on an exception, the nodes
        // read so far are kept and returned from then on.
        areas = new AreaNode();
        AreaNode province = null;
        try {
            InputStream in = XmlDataUtil.class.getResourceAsStream("areas.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags that carry a code attribute become nodes, so the root element
                // and any other elements are skipped.
                if (event != XmlPullParser.START_TAG || parser.getAttributeValue(null, "code") == null) {
                    continue;
                }
                AreaNode node = new AreaNode();
                node.code = parser.getAttributeValue(null, "code");
                node.name = parser.getAttributeValue(null, "name");
                // A province becomes a child of the root. Every other coded element goes under the
                // most recent province, so each city must follow its province in the file.
                if ("province".equals(parser.getName())) {
                    areas.children.add(node);
                    province = node;
                } else {
                    province.children.add(node);
                }
            }
            in.close();
        } catch (Exception e) {
            Log.e("XmlDataUtil", "" + e.getMessage());
        }
        return areas;
    }
}
