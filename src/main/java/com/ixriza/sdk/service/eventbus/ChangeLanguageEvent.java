/*
 * Immutable event that carries a language index, set once in the constructor and only read
 * afterwards.
 */
package com.ixriza.sdk.service.eventbus;

/**
 * 游戏语言切换，携带 IxriZaLanguage 的序号
 */
public class ChangeLanguageEvent {
    private final int languageIndex;

    public ChangeLanguageEvent(int languageIndex) {
        this.languageIndex = languageIndex;
    }

    public int getLanguageIndex() {
        return languageIndex;
    }
}
