package com.privevia.selfclse.persistense.customer.dto;

import lombok.Data;

/** serviceCode goes out; code ("200" on success) and description come back. */
@Data
public class Header {
    private String serviceCode;
    private String code;
    private String description;
}
