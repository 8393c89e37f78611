package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** A pay organisation (card issuer); code is its 2-character org code. */
@Data
public class SelfPayOrgInfo {
    private Long id;
    private String code;
    private String name;
    private Integer isSupportRefundOnline;
}
