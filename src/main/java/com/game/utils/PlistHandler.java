/*
 * Builds nested Java collections from plist XML as SAX events arrive. startElement opens a
 * container and links it into the current top of the stack. endElement either closes that
 * container or adds the buffered text to it; a dictionary files the value under the last key seen
 * and then clears that key. Every start tag resets the character buffer.
 */
package com.game.utils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SAX handler for Apple plist XML: the top <dict> becomes getMapResult(); nested <dict> are
 * HashMaps, <array> ArrayLists, and string/integer/real/true/false values Strings.
 */
public class PlistHandler extends DefaultHandler {
    private final HashMap<String, Object> result = new HashMap<String, Object>();
    // Open containers, innermost last.
    private final ArrayList<Object> stack = new ArrayList<Object>();
    private final StringBuilder text = new StringBuilder();
    /**
     * The pending dictionary key, used up by the next add into a dictionary.
     */
    private String key;

    public HashMap<String, Object> getMapResult()
    {
        return result;
    }

    // No DTD is fetched.
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        // Returning an empty source makes the parser read an empty DTD instead of opening the
        // DOCTYPE's system id.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Falls back to localName when the parser reports no qualified name.
        String name = qName.length() > 0 ? qName : localName;
        text.setLength(0);
        Object container = null;
        if (name.equals("dict")) {
            // The outermost dict fills result itself, so getMapResult holds its entries directly.
            container = stack.isEmpty() ? result : new HashMap<String, Object>();
        } else if (name.equals("array")) {
            container = new ArrayList<Object>();
        }
        if (container != null) {
            // A nested container is linked into its parent before it is pushed, so it is filled in
            // place.
            if (!stack.isEmpty()) {
                add(container);
            }
            stack.add(container);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        String name = qName.length() > 0 ? qName : localName;
        if (name.equals("dict") || name.equals("array")) {
            if (!stack.isEmpty()) {
                stack.remove(stack.size() - 1);
            }
        } else if (name.equals("key")) {
            key = text.toString();
        } else if (name.equals("true") || name.equals("false")) {
            // Booleans are stored as the tag name, "true" or "false".
            add(name);
        } else if (!name.equals("plist")) {
            // Any other leaf element is stored as its raw text.
            add(text.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    @SuppressWarnings("unchecked")
    private void add(Object value)
    {
        // Values outside any container are ignored.
        if (stack.isEmpty()) {
            return;
        }
        Object top = stack.get(stack.size() - 1);
        if (top instanceof HashMap) {
            // A value with no preceding key is dropped, and the key is cleared either way.
            if (key != null) {
                ((HashMap<String, Object>) top).put(key, value);
            }
            key = null;
        } else {
            ((ArrayList<Object>) top).add(value);
        }
    }
}
