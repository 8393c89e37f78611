/*
 * Lists the column keys of a blacklist record, each pairing its code string with a Chinese label;
 * showAllKey gathers the codes in declaration order, from OrgID to RegisterOperator.
 */
package com.privevia.selfclse.timing.business.dto.enums;

import java.util.ArrayList;
import java.util.List;

public enum BlackListEnum {

  OrgID("OrgID", "机构编号"),
  BusinessDate("BusinessDate", "业务日期"),
  CardID("CardID", "卡号"),
  CardType("CardType", "卡类型"),
  BlackType("BlackType", "黑名单类型"),
  OccurTime("OccurTime", "生效时间"),
  ExpireTime("ExpireTime", "失效时间"),
  ValidFlag("ValidFlag", "有效标志"),
  RegisterOperatorID("RegisterOperatorID", "登记人ID"),
  RegisterOperator("RegisterOperator", "登记人名称"),
  ;

  private String code;
  private String desc;

  BlackListEnum(String code, String desc) {
    this.code = code;
    this.desc = desc;
  }

  public String getCode() {
    return code;
  }

  /**
   * The constants are single shared instances, so a setCode call changes what every later
   * showAllKey call returns.
   */
  public void setCode(String code) {
    this.code = code;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   *显示所有字段
   */
  public static List<String> showAllKey(){

    // values() gives a new array in declaration order on each call, and the returned list is built
    // fresh per call, so a caller can modify it.
    BlackListEnum[] keySystems = BlackListEnum.values();
    List<String> keyList = new ArrayList<>();
    for (BlackListEnum bles : keySystems) {
      keyList.add(bles.getCode());
    }
    return keyList;

  }
}
