/*
 * Maps a source string to one of three SourceType values by exact, case-sensitive match; any
 * unlisted non-empty text, even whitespace, becomes USER.
 */
package com.ralvovo.utils

object SourceTypeResolver {

    /**
     * 根据来源字符串判断来源类型；为空时返回 LOCAL_OR_OTHER。
     */
    fun resolve(source: String?): SourceType {
        return when (source) {
            "HOME8_SCHEDULE", "HOME8_RULE" -> SourceType.MIVA_IFTTT
            null, "" -> SourceType.LOCAL_OR_OTHER
            else -> SourceType.USER
        }
    }

    enum class SourceType {
        USER, // 其他非空来源
        MIVA_IFTTT, // 规则或日程触发（HOME8_RULE、HOME8_SCHEDULE）
        LOCAL_OR_OTHER // 来源为空
    }
}
