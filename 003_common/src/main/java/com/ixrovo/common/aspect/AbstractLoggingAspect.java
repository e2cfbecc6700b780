package com.ixrovo.common.aspect;

public abstract class AbstractLoggingAspect {

    /**
     * 문자열이 targetLength 길이가 될 때까지 뒤에 paddingChar를 붙여 반환
     *
     * @param input
     * @param targetLength
     * @param paddingChar
     * @return
     */
    protected String padEnd(String input, int targetLength, char paddingChar) {
        // Input already at or past targetLength is returned unchanged and never truncated. A null
        // input throws here.
        StringBuilder sb = new StringBuilder(input);
        while (sb.length() < targetLength) {
            sb.append(paddingChar);
        }
        return sb.toString();
    }

    /**
     * 8자 미만인 type 문자열을 '.'으로 패딩
     *
     * @param type
     * @return
     */
    protected String typeString(String type) {
        // Fixed width of 8, e.g. "INIT" becomes "INIT....".
        int targetLength = 8;
        if (type.length() >= targetLength) {
            return type;
        } else {
            return padEnd(type, targetLength, '.');
        }
    }

}
