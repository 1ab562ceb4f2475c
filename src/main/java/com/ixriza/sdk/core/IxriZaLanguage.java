/*
 * Game languages, each with the code used as the request lang. The ordinal order is also the index
 * that getLanguageByIndex accepts.
 */
package com.ixriza.sdk.core;

/**
 * 游戏语言。序号即 setGameLanguage(int) 的参数，顺序不可调整
 */
public enum IxriZaLanguage {
    EN("en"),
    AR("ar"),
    DE("de"),
    ES("es"),
    FR("fr"),
    IT("it"),
    JA("ja"),
    KO("ko"),
    PT("pt"),
    RU("ru"),
    TR("tr"),
    ZH_CN("zh-CN"),
    ZH_TW("zh-TW"),
    ID("id"),
    TH("th"),
    VI("vi");

    private final String code;

    IxriZaLanguage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @throws ArrayIndexOutOfBoundsException 序号不存在时
     */
    public static IxriZaLanguage getLanguageByIndex(int index) {
        // Index 0 gives EN and 15 gives VI; a negative or larger index throws.
        return values()[index];
    }
}
