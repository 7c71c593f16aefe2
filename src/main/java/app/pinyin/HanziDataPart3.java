package app.pinyin;

/** Pinyin table entries of the hanzi U+4E00 + 14000 up to U+9FA5 (the rest of the 7000 slots hold no pinyin), as PinyinTable builds them. */
final class HanziDataPart3 {

    static final byte[] values = PinyinTable.values(14000, 7000);
    static final byte[] flags = PinyinTable.flags(14000, 7000);

    private HanziDataPart3() {
    }
}
