package app.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pinyin syllables (upper case, without tones, ü written V) that PinyinConverter's entries
 * point into, built from the pinyin4j dictionary: entry 0 is "no pinyin", and every hanzi from
 * U+4E00 to U+9FA5 gets the index of its first reading. The entries are stored as
 * PinyinConverter reads them: the low 8 bits in a values array, the ninth bit in a flags bitmap.
 */
final class PinyinTable {

    static final byte[] masks = {1, 2, 4, 8, 16, 32, 64, (byte) 0x80};

    private static final char FIRST = 0x4E00;
    private static final char LAST = 0x9FA5;

    static final String[] pinyins;
    private static final short[] entries = new short[LAST - FIRST + 1];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        Map<String, Short> indexOf = new HashMap<>();
        List<String> syllables = new ArrayList<>();
        syllables.add("");
        for (char c = FIRST; c <= LAST; c++) {
            String reading = null;
            try {
                String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (all != null && all.length > 0) {
                    reading = all[0];
                }
            } catch (Exception e) {
                reading = null;
            }
            if (reading == null || reading.isEmpty()) {
                continue;
            }
            Short index = indexOf.get(reading);
            if (index == null) {
                index = (short) syllables.size();
                indexOf.put(reading, index);
                syllables.add(reading);
            }
            entries[c - FIRST] = index;
        }
        pinyins = syllables.toArray(new String[0]);
    }

    private PinyinTable() {
    }

    /** The low bytes of count entries from the given offset (0 is U+4E00). */
    static byte[] values(int offset, int count) {
        byte[] values = new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = (byte) (entry(offset + i) & 0xFF);
        }
        return values;
    }

    /** The ninth bits of count entries from the given offset, eight to a byte. */
    static byte[] flags(int offset, int count) {
        byte[] flags = new byte[(count + 7) / 8];
        for (int i = 0; i < count; i++) {
            if ((entry(offset + i) & 0x100) != 0) {
                flags[i / 8] |= masks[i % 8];
            }
        }
        return flags;
    }

    private static short entry(int index) {
        return index < entries.length ? entries[index] : 0;
    }
}
