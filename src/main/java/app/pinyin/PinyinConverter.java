package app.pinyin;

public final class PinyinConverter {

    /**
     * Reads a 9-bit entry: the low 8 bits come from {@code values}, the ninth bit from the {@code flags} bitmap.
     */
    public static short readEntry(byte[] flags, byte[] values, int index) {
        // Example: index 13 gives flag byte 1, bit position 5; a value byte 0x2A with that flag
        // bit set yields 42 + 256 = 298.
        int flagIndex = index / 8;
        int sign = index % 8;
        // Masking with 0xFF undoes Java's signed byte, so the low part is always 0..255.
        short e = (short)(values[index] & 0xFF);
        if ((flags[flagIndex] & PinyinTable.masks[sign]) != 0) {
            e += 256;
        }
        return e;
    }

    /**
     * lookup the pinyin table index of a hanzi
     *
     * */
    public static int lookupIndex(char hz) {
        int index = hz - 0x4E00;       /* offset by the first unicode */
        // The table is split into three parts of 7000 entries each. Example: 0x4E00 + 7005 is read
        // from part 2 at index 5.
        if (index >= 0 && index < 7000) {
            return readEntry(HanziDataPart1.flags, HanziDataPart1.values, index);
        }

        index -= 7000;
        if (index >= 0 && index < 7000) {
            return readEntry(HanziDataPart2.flags, HanziDataPart2.values, index);
        }

        index -= 7000;
        return readEntry(HanziDataPart3.flags, HanziDataPart3.values, index);
    }

    public static boolean isHanzi(char hanzi) {
        // An entry of 0 means the character has no pinyin. U+3007 has no table entry and is
        // accepted on its own.
        return (0x4E00 <= hanzi && hanzi <= 0x9FA5 && lookupIndex(hanzi) > 0) || 0x3007 == hanzi;
    }

    public static String toPinyin(char hanzi) {
        if (isHanzi(hanzi)) {
            if (0x3007 == hanzi) {
                return "LING";
            } else {
                return PinyinTable.pinyins[lookupIndex(hanzi)];
            }
        } else {
            // Any character that is not hanzi is returned unchanged as a one-character string.
            return String.valueOf(hanzi);
        }
    }
}
