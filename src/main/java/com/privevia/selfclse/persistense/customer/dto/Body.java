package com.privevia.selfclse.persistense.customer.dto;

import java.util.List;

import lombok.Data;

/** Query (a time window yyyy-MM-dd'T'HH:mm:ss, or a plate and its colour) going out; bodyList coming back. */
@Data
public class Body {
    private String startTime;
    private String endTime;
    private String vehiclePlate;
    private Integer vehiclePlateColor;
    private List<BodyList> bodyList;
}
