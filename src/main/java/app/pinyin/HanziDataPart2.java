package app.pinyin;

/** Pinyin table entries of the hanzi U+4E00 + 7000 onwards (7000 of them), as PinyinTable builds them. */
final class HanziDataPart2 {

    static final byte[] values = PinyinTable.values(7000, 7000);
    static final byte[] flags = PinyinTable.flags(7000, 7000);

    private HanziDataPart2() {
    }
}
