package com.ixlavio.SubTrans.dict

/**
 * Turns the contraction tokens the tokenizer splits off ("n't", "'ll", ...) into the words they
 * stand for, so that the dictionary can look them up.
 */
class ContractionExpander {
    companion object {
        private val expansions = mapOf(
            "n't" to "not", "'ll" to "will", "'m" to "am", "'re" to "are", "'ve" to "have",
            "'d" to "would", "'s" to "is"
        )

        /** The word a contraction token stands for; any other word comes back unchanged. */
        fun expand(word: String): String = expansions[word.toLowerCase()] ?: word
    }
}
