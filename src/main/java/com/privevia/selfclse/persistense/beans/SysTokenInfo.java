package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** One sysCode:token pair of clse.slef.sysCode.token (no table). */
@Data
public class SysTokenInfo {
    private String sysCode;
    private String token;
}
