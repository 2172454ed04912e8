/*
 * Mutable holder for one translated entry: a word, its meaning and a sentence, which
 * TranslationAdapter shows, bookmarks and speaks.
 */
package com.ixlavio.SubTrans.Translate;

public final class WordTranslation {
    private String word;
    private String sentence;

    public final String getSentence() {
        return this.sentence;
    }

    public final void setSentence(String sentence) {
        this.sentence = sentence;
    }


    private String meaning;

    public final String getMeaning() {
        return this.meaning;
    }

    public final void setMeaning(String meaning) {
        this.meaning = meaning;
    }


    public final String getWord() {
        return this.word;
    }

    public final void setWord(String word) {
        this.word = word;
    }

}
