package com.ralvirix.common.bean;

/** One word of a chapter's word list (/chapters/words). */
public class WordInfo {
    public String word;
}
