package com.privevia.selfclse.persistense.beans;

import lombok.Data;

/** An ETC exit transaction. */
@Data
public class EExit {
    private Long id;
    private Integer hadCreateSendFile;
}
