package app.pinyin;

/** Pinyin table entries of the hanzi U+4E00 + 0 onwards (7000 of them), as PinyinTable builds them. */
final class HanziDataPart1 {

    static final byte[] values = PinyinTable.values(0, 7000);
    static final byte[] flags = PinyinTable.flags(0, 7000);

    private HanziDataPart1() {
    }
}
