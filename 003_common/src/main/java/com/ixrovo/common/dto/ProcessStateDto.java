/*
 * Serializable, JSON-mapped status record for a process: its id, registration time, run-state
 * code, received, sent and other counts, and error details. init resets the record to the normal
 * state with zero counts. setError switches it to the error code with a shortened description.
 */
package com.ixrovo.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrovo.common.utils.StringUtils;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@ToString
public class ProcessStateDto implements Serializable {

    /**
     * 프로세스 아이디
     */
    @JsonProperty("processId")
    private String processId;

    /**
     * 등록 시간
     */
    @JsonProperty("regDate")
    private String regDate;

    /**
     * 실행 상태
     */
    @JsonProperty("runState")
    private String runState;

    /**
     * 수신건수
     */
    @JsonProperty("rcvCnt")
    private Integer rcvCnt;

    /**
     * 송신건수
     */
    @JsonProperty("sndCnt")
    private Integer sndCnt;

    /**
     * 기타건수
     */
    @JsonProperty("etcCnt")
    private Integer etcCnt;

    /**
     * 에러설명
     */
    @JsonProperty("errDesc")
    private String errDesc;

    /**
     * 에러 시간 간격
     */
    @JsonProperty("errTimeGap")
    private Integer errTimeGap;

    private static final long serialVersionUID = 1L;


    /**
     * Leaves processId, regDate and errTimeGap as they were.
     */
    public void init() {
        this.runState = RUN_STATE.NORMAL.getValue();
        this.errDesc = "";
        this.rcvCnt = 0;
        this.sndCnt = 0;
        this.etcCnt = 0;
    }

    /**
     * <pre>
     * 설명 : ERROR 셋팅
     * </pre>
     *
     * @param errDesc
     * @return void
     */
    public void setError(String errDesc) {

        // The counters are kept, so one record can show both counts and an error.
        this.runState = RUN_STATE.ERROR.getValue();
        this.errDesc = StringUtils.safeSubstring(errDesc, 200);

    }

    /**
     * runState holds these codes as text rather than enum names, so the JSON carries "0", "1" or
     * "2".
     */
    public enum RUN_STATE {
        NORMAL("0"),
        STOP("1"),
        ERROR("2");

        private final String value;

        RUN_STATE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
