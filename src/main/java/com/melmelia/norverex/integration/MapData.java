/*
 * Holds an ordered list of string keys with byte-buffer values and converts it to and from a
 * binary form. In that form each entry is the key bytes, a 0 byte, a two-byte big-endian length
 * and then the value. Parsing walks the buffer entry by entry, joins back-to-back entries with the
 * same key into one value, and stops at the first malformed entry. Lookups ignore case and return
 * the first match. Nested maps are stored as serialized bytes and parsed again on read, and dotted
 * paths such as "a.b" reach into them.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.util.ByteBufferArray;
import com.melmelia.norverex.util.DirectAccessByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Map structure used to map keys with values (ex: {key1: ByteBufferArray, key2: ByteBufferArray, ...}).
 * Provides methods to read, create and convert to/from byte[] data.
 */
public class MapData {

    private static final String TAG = "MapData";
    /**
     * Shared empty value, used for every zero-length entry the parser reads.
     */
    private static final ByteBufferArray zeroLengthByte = new ByteBufferArray(new byte[0]);
    /**
     * Reused by convertKeyBytes for every key, so all parsing through this class shares this one
     * buffer.
     */
    private static final StringBuffer stringBuff = new StringBuffer(32);
    /**
     * Entries in insertion order; slots from numValues upward are unused. The array starts with 10
     * slots and doubles when it grows.
     */
    private MapValue[] mapValues;
    private int numValues;

    public MapData() {
        mapValues = new MapValue[10];
    }

    public MapData(ByteBufferArray data) {
        mapValues = new MapValue[10];
        parseMapPackets(data);
    }

    /**
     * Values are UTF-8 encoded, falling back to the platform default charset if UTF-8 is reported
     * unsupported.
     */
    public void add(String key, String val) {
        try {
            add(key, new ByteBufferArray(val.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            add(key, new ByteBufferArray(val.getBytes()));
        }
    }

    /**
     * Nested maps are stored as their serialized bytes; getValueDataMap parses them back into a
     * map.
     */
    public void add(String key, MapData map) {
        add(key, new ByteBufferArray(map.toByteData()));
    }

    /**
     * Null values are ignored. Duplicate keys are kept as separate entries, and lookups return the
     * first one. The count is raised before the size check, so the array doubles one entry early:
     * with 10 slots, adding the 10th entry grows it to 20 and copies the first 9. Failures are
     * logged, not thrown.
     */
    public void add(String key, ByteBufferArray val) {
        if (val != null) {
            try {
                numValues++;
                if (numValues >= mapValues.length) {
                    MapValue[] largerValuesArray = new MapValue[mapValues.length*2];
                    System.arraycopy(mapValues, 0, largerValuesArray, 0, numValues-1);
                    mapValues = largerValuesArray;
                }
                mapValues[numValues-1] = new MapValue(key, val);
            } catch (Exception e) {
                Log.e(TAG, "addHeader", e);
            }
        }
    }

    /**
     * Joins val onto the last entry's value when the keys match ignoring case. The parser uses
     * this so that a value split across consecutive same-key entries reads back as one value. It
     * must only run after at least one add.
     */
    private void appendLastHeader(String key, ByteBufferArray val) {
        try {
            MapValue appendMap = mapValues[numValues-1];
            if (appendMap.key.equalsIgnoreCase(key)) {
                final int newsize = appendMap.val.size() + val.size();
                final byte[] newData = new byte[newsize];
                System.arraycopy(appendMap.val.toByteArray(), 0, newData, 0, appendMap.val.size());
                System.arraycopy(val.toByteArray(), 0, newData, appendMap.val.size(), val.size());
                appendMap.val = new ByteBufferArray(newData);
            } else {
                Log.e(TAG, "Header keys don't match!!!");
            }
        } catch (Exception e) {
            Log.e(TAG, "appendHeader", e);
        }
    }

    public int size() {
        return numValues;
    }

    /**
     * index must be below size(); slots past it hold no entry.
     */
    public String getKeyAt(int index) {
        return mapValues[index].key;
    }

    public ByteBufferArray getValueAt(int index) {
        return mapValues[index].val;
    }

    public boolean isEmpty() {
        return numValues == 0;
    }


    /**
     * Lowercases the query once so matchesKey can compare it with each entry's cached lowercase
     * key. Returns the first match, or null if none matches.
     */
    private ByteBufferArray get(String key) {
        key = key.toLowerCase();
        for (int i = 0; i < numValues; i++) {
            if (mapValues[i].matchesKey(key)) {
                return mapValues[i].val;
            }
        }
        return null;
    }

    /**
     * A missing key and unparsable text both give defaultVal; for example, "12x" returns the
     * default.
     */
    public long getValueLong(String key, long defaultVal) {
        String val = getValueString(key);
        if (val != null) {
            try {
                defaultVal = Long.parseLong(val);
            } catch (Exception e) {
            }
        }
        return defaultVal;
    }

    /**
     * Uses the same fallback rule as getValueLong.
     */
    public int getValueInt(String key, int defaultVal) {
        String val = getValueString(key);
        if (val != null) {
            try {
                defaultVal = Integer.parseInt(val);
            } catch (Exception e) {
            }
        }
        return defaultVal;
    }

    public double getValueDouble(String key, double defaultVal) {
        String val = getValueString(key);
        if (val != null) {
            try {
                defaultVal = Double.parseDouble(val);
            } catch (Exception e) {
            }
        }
        return defaultVal;
    }

    /**
     * Returns null for a missing key. If converting the buffer throws, the bytes are decoded with
     * the platform default charset instead.
     */
    public String getValueString(String key) {
        ByteBufferArray val = get(key);
        if (val == null) {
            return null;
        } else {
            try {
                // todo check /u0000 in string
                return val.toString();
            } catch (Exception ex) {
                return new String(val.toByteArray());
            }
        }
    }

    public MapData getValueDataMapAt(int index) {
        return new MapData(getValueAt(index));
    }

    /**
     * An exact key is tried first, and only if none matches is the key split on periods. For
     * "a.b.c" it opens map a, then map b inside it, then reads c there, returning null as soon as
     * a level is missing.
     */
    public MapData getValueDataMap(String key) {
        ByteBufferArray val = get(key);
        if (val == null) {
            // now key could be list of keys separated by periods
            int prevIndex = 0;
            MapData currentMap = this;
            while (true) {
                int index = key.indexOf('.', prevIndex);
                if (index == -1 || prevIndex >= key.length()) {
                    return currentMap.getValueDataMapAux(key.substring(prevIndex));
                }
                currentMap = currentMap.getValueDataMapAux(key.substring(prevIndex, index));
                if (currentMap == null) {
                    return null;
                }
                prevIndex = index+1;
            }
        } else {
            return new MapData(val);
        }
    }

    private MapData getValueDataMapAux(String key) {
        ByteBufferArray val = get(key);
        if (val == null) {
            return null;
        } else {
            return new MapData(val);
        }
    }

    /**
     * Writes each entry as the key bytes in the platform charset, a 0 byte, the value length as
     * two big-endian bytes, and then the value; a 300-byte value gets the length bytes 0x01 0x2C.
     * On IOException it logs the error and returns what was written so far.
     */
    public byte[] toByteData() {
        final DirectAccessByteArrayOutputStream bout = new DirectAccessByteArrayOutputStream();
        try {
            for (int i = 0 ; i < numValues; i++) {
                MapValue nextHeader = mapValues[i];
                String key = nextHeader.key;
                byte[] val = nextHeader.val.toByteArray();
                if ((val!=null) && (key!=null)) {
                    bout.write(key.getBytes());
                    bout.write(0);
                    int length = val.length;
                    bout.write((byte) (((length >>> 8) & 0xff)));
                    bout.write((byte) ((length & 0xff)));
                    bout.write(val);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "toByteData", e);
        }

        return bout.toByteArray();
    }

    /**
     * Reads entries until the buffer ends. A malformed entry (no 0 terminator, an empty key,
     * missing length bytes or a length past the end) is logged and stops parsing, keeping the
     * entries already added. For the bytes 'a',0,0,3,'x','y','z', the key ends at 1, the length is
     * 3, the value starts at 4 and the next entry starts at 7. A null body leaves the map empty.
     */
    private void parseMapPackets(ByteBufferArray body) {
        String currKey = "";
        String lastKey = "";
        if (body != null) {
            int index = 0;
            while (index < body.size()) {
                int keyStartIndex = index;

                // key is ascii characters up to 0
                int keyEndIndex = -1;
                for (int i = index; i < body.size(); i++) {
                    if (body.at(i) == 0) {
                        keyEndIndex = i;
                        break;
                    }
                }
                if (keyEndIndex == -1) {
                    Log.e(TAG, "Never found data map terminator for key - invalid data?");
                    return;
                }

                if (keyStartIndex == keyEndIndex) {
                    Log.e(TAG, "Given terminator implies 0 length key - invalid data?");
                    return;
                }

                // Slices are built on the original backing array with absolute start and end
                // positions, so the body's own offset is added to each index.
                int bodyOffset = body.getOffset();
                currKey = convertKeyBytes(new ByteBufferArray(body.getOriginalBytes(), bodyOffset+keyStartIndex, bodyOffset+keyEndIndex));

                // read 2 bytes for value length
                if (keyEndIndex + 2 >= body.size()) {
                    Log.e(TAG, "Data map ends before value length - invalid data?");
                    return;
                }
                // Both length bytes are masked to 0–255, so the value length ranges from 0 to
                // 65535, high byte first.
                int valueLength = ((body.at(keyEndIndex + 1) & 0xff) << 8) + (body.at(keyEndIndex + 2) & 0xff);
                int valueStartIndex = keyEndIndex + 3;

                if (valueLength > body.size() - valueStartIndex) {
                    Log.e(TAG, "Given value length exceeds data map size - invalid data?");
                    return;
                }

                if (valueLength > 0) {
                    int offset = body.getOffset();
                    int start = offset+valueStartIndex;
                    int end = start + valueLength;
                    // An entry whose key repeats the previous key continues that value instead of
                    // adding a new entry. A zero-length entry never merges.
                    if (!currKey.equals(lastKey)) {
                        add(currKey, new ByteBufferArray(body.getOriginalBytes(), start, end));
                    } else {
                        appendLastHeader(currKey, new ByteBufferArray(body.getOriginalBytes(), start, end));
                    }
                } else {
                    // zero length headers can occur as valid headers
                    add(currKey, zeroLengthByte);
                }
                index = valueStartIndex + valueLength;
                lastKey = currKey;
            }
        } else {
            Log.e(TAG, "Null body was passed to parse.");
        }
    }

    // maps each key byte to one character, using the shared buffer
    private static final String convertKeyBytes(ByteBufferArray bytes) {
        // setLength sizes the reused buffer to exactly the key length before every slot is
        // overwritten. Bytes above 127 become chars 128–255 and are not decoded as UTF-8.
        stringBuff.setLength(bytes.size());
        for (int i = 0 ; i < bytes.size() ; i++) {
            stringBuff.setCharAt(i, (char)(bytes.at(i)&0xff));
        }
        return stringBuff.toString();
    }

    @Override
    public String toString() {
        // Decodes the serialized form with the platform default charset, so the result includes
        // the 0 separators and the raw length bytes.
        return new String(toByteData());
    }



    /**
     * One entry. The lowercase form of its key is computed on the first comparison and then
     * cached.
     */
    private static class MapValue {

        private String key;
        private String lowerCaseKey;
        private ByteBufferArray val;

        public MapValue(String key, ByteBufferArray val) {
            this.key = key;
            this.val = val;
        }

        /**
         * Expects an already lowercased query from get. It tries the exact key, then the cached
         * lowercase key, then a full case-insensitive comparison.
         */
        boolean matchesKey(String key) {
            if (key.equals(this.key)) {
                return true;
            }

            if (lowerCaseKey == null) {
                lowerCaseKey = this.key.toLowerCase();
            }
            if (key.equals(lowerCaseKey)) {
                return true;
            }

            if (key.equalsIgnoreCase(this.key)) {
                return true;
            }

            return false;
        }
    }


}
