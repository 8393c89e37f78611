/*
 * Holds one card and OBU blacklist row as a serializable Lombok data object: @Data adds accessors,
 * equals, hashCode and toString, while @Builder and the two constructor annotations offer builder,
 * empty and all-field construction.
 */
package com.privevia.selfclse.timing.business.dto.enums;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ORG_CARDOBU_BLACK implements Serializable {
	private String   orgid ;
	private String   cardBlackListCreationTime ;
	private Integer  cardBlackListType ;
	private String   cardId ;
	private String   obuBlackListCreationTime ;
	private Integer  obuBlackListType ;
	private String   obuId ;
	private Integer  status ;
	private Integer  userType ;
	private Integer  obuSign ;
}
