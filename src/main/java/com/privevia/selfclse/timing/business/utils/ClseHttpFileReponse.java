package com.privevia.selfclse.timing.business.utils;

import lombok.Data;
import lombok.ToString;

/** Answer of the clearing-centre file API: HTTP status and, on 200, the returned file. */
@Data
public class ClseHttpFileReponse {
    private Integer statusCode;
    private String fileName;
    @ToString.Exclude
    private byte[] fileByte;
    private String binfileMd5;
}
