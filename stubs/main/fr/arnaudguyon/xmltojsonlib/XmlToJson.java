// Working replacement for the XML-to-JSON library, which is not served: one key per element under
// its parent, attributes as string values, text as "content", repeated siblings as a JSONArray.
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class XmlToJson
{
    private final JSONObject json;

    private XmlToJson(JSONObject json)
    {
        this.json = json;
    }

    public JSONObject toJson()
    {
        return json;
    }

    public static class Builder
    {
        private final String xml;

        public Builder(String xml)
        {
            this.xml = xml;
        }

        /** Throws IllegalArgumentException when the text is no well-formed XML. */
        public XmlToJson build()
        {
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                Deque<JSONObject> open = new ArrayDeque<>();
                open.push(new JSONObject());
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        JSONObject element = new JSONObject();
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                        {
                            element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        open.peek().accumulate(parser.getName(), element);
                        open.push(element);
                    }
                    else if (event == XmlPullParser.END_TAG)
                    {
                        open.pop();
                    }
                    else if (event == XmlPullParser.TEXT && !parser.isWhitespace())
                    {
                        open.peek().put("content", parser.getText().trim());
                    }
                }
                return new XmlToJson(open.pop());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Not well-formed XML", e);
            }
        }
    }
}
