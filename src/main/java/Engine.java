public final class Engine {

    // Encoding of the current language when it is above 1; see decode.
    public static void setEncoding(byte value) {
        encoding = value;
    }

    /**
     * The text entry whose key hashes to a value of GameCore.hashKeys; the index found is the
     * string id. A key that is not there gives an empty text.
     */
    public static TextRef lookup(Script key) {
        int hash = 0;
        short[] chars = key.chars;
        for (int i = 0; i < chars.length && chars[i] != 0; i++) {
            hash = 31 * hash + chars[i];
        }
        int[] keys = GameCore.hashKeys;
        for (int id = 0; id < keys.length; id++) {
            if (keys[id] == hash) {
                return resource(id);
            }
        }
        return new TextRef(2);
    }

    // The text with the given string id, read through GameCore.getString.
    public static TextRef resource(int id) {
        StringRef string = GameCore.getString(id, null);
        TextRef text = new TextRef(2);
        byte[] data = string.data;
        int length = string.length;
        short[] content = new short[length];
        int pos = string.offset;
        for (int i = 0; i < length; i++) {
            if (string.encoding == 0) {
                // two bytes per char, high byte first
                content[i] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                pos += 2;
            } else {
                int b = data[pos++] & 0xff;
                // bytes from 0x80 up select chars of the language's code page
                if (b >= 0x80 && encoding > 1) {
                    b += (encoding - 1) << 7;
                }
                content[i] = (short) b;
            }
        }
        text.content = content;
        return text;
    }

    // The text (a Script) that value index of the task holds.
    public static TextRef text(Task task, int index) {
        TextRef text = new TextRef(2);
        text.content = ((Script) task.values[index]).chars;
        return text;
    }

    // The chars start to start + length of the text, or null for an empty text.
    public static String decode(TextRef text, int start, int length) {
        if (text == null || text.content.length == 0) {
            return null;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) text.content[start + i];
        }
        return new String(chars);
    }

    // The text with "%0" replaced by the value.
    public static String format(TextRef text, int value) {
        String s = decode(text, 0, text.content.length);
        if (s == null) {
            return "";
        }
        int at = s.indexOf("%0");
        while (at >= 0) {
            s = s.substring(0, at) + value + s.substring(at + 2);
            at = s.indexOf("%0");
        }
        return s;
    }

    public static int count(TextRef text) {
        return text.content == null ? 0 : text.content.length;
    }

    public static void setText(TextRef text, Label label) {
        LayoutUtil.setText(new Script(text.content, 2), label);
    }

    public static boolean includes(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A right answer scores 2, and 1 more when its category is one the participant still has in
     * its values.
     */
    public static int computePoints(Attempt attempt) {
        Participant participant = attempt.participants[attempt.current];
        int points = 2;
        if (includes(participant.values, attempt.target)) {
            points++;
        }
        return points;
    }

    public static void showResult(int category, boolean success, boolean blocked, Status marker) {
        marker.mode = category;
        marker.state = success ? 1 : 2;
        marker.active = !blocked;
    }

    public static void showResult(int category, boolean success, boolean blocked, Item marker) {
        marker.state = (byte) (success ? 1 : 2);
        marker.active = !blocked;
        marker.visible = true;
        LayoutUtil.invalidate(marker);
    }

    // A list's rows are the children of its content; its items are the Nodes it selects.
    public static Element itemAt(int index, ListView list) {
        return (Element) GameCore.childAt(index, list.content);
    }

    // Height spanned by the list's items.
    public static short measure(ListView list) {
        int span = GameCore.getSpan(list.content, 1);
        return (short) ((short) span - (short) (span >> 16));
    }

    public static void setEnabled(boolean enabled, Widget widget) {
        widget.enabled = enabled;
        LayoutUtil.invalidate(widget);
    }

    public static void invalidate(Widget widget) {
        LayoutUtil.invalidate(widget);
    }

    // Moves child under parent; a null parent only takes it off its current parent.
    // A null parent detaches the child.
    public static void attach(Element parent, Widget child) {
        LayoutUtil.link(parent, child);
    }

    public static void unlink(Widget child, Element parent) {
        LayoutUtil.unlink(child, parent);
    }

    public static void relink(Widget child, Element parent) {
        LayoutUtil.relink(child, parent);
    }

    public static void applyStyle(Style style, Widget widget) {
        widget.style = style;
        LayoutUtil.invalidate(widget);
    }

    public static void configure(int index, Indicator indicator) {
        indicator.index = index;
    }

    // The descriptor of a round id, made on first use.
    public static Descriptor descriptorAt(int id) {
        if (descriptors == null || descriptors.length <= id) {
            Descriptor[] grown = new Descriptor[id + 1];
            if (descriptors != null) {
                System.arraycopy(descriptors, 0, grown, 0, descriptors.length);
            }
            descriptors = grown;
        }
        if (descriptors[id] == null) {
            descriptors[id] = new Descriptor();
            descriptors[id].id = id;
        }
        return descriptors[id];
    }

    public static byte encoding;
    public static Descriptor[] descriptors;
}
