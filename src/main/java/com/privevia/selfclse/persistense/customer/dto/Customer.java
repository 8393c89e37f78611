package com.privevia.selfclse.persistense.customer.dto;

import lombok.Data;

/** Envelope of a request to and an answer from the second-issuer customer system. */
@Data
public class Customer {
    private Header header;
    private Body body;
}
